/*
 * Shows one document's clips as flippable pages in a full-screen frame, with seek, play, volume,
 * title, use and more controls layered over them. Clips come from the view model, loaded in
 * onActivityCreated. bindDocumentClips wraps them in a Slide, gives the flip view a page source
 * backed by that Slide, and resets the controls. Page changes and play controller callbacks then
 * feed the seek slider and three observer lists that SlideHost clients register with. The current
 * page index is kept across recreation in savedClipIndex. Between onStart and onStop the fragment
 * listens on the app bus and fades its overlay when the system bars hide.
 */
package tv.dratenix.loilonote.document

import android.animation.Animator
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow

import com.squareup.otto.Subscribe

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getBackStackManager
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.editor.PlayStateObserver
import tv.dratenix.loilonote.editor.PlaybackPositionObserver
import tv.dratenix.loilonote.editor.SlideHost
import tv.dratenix.loilonote.editor.SlideObserver
import tv.dratenix.loilonote.editor.SlideThumbnailView
import tv.dratenix.loilonote.editor.VolumeButton
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.MaterialBoxFile
import tv.dratenix.loilonote.model.PortableClips
import tv.dratenix.loilonote.model.SystemBarsState
import tv.dratenix.loilonote.model.SystemBarsStateEvent
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.ClipZoomAdapter
import tv.dratenix.loilonote.model.clip.MediaClip
import tv.dratenix.loilonote.model.clip.ParcelableClipStore
import tv.dratenix.loilonote.model.clip.Slide
import tv.dratenix.loilonote.path_markup.PathMarkupButton
import tv.dratenix.loilonote.path_markup.PathMarkupManualToggleButton
import tv.dratenix.loilonote.session.MediaProviderFragment
import tv.dratenix.loilonote.ui.AutoScrollTextView
import tv.dratenix.loilonote.ui.FlipTextureView
import tv.dratenix.loilonote.ui.FlipViewSource
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.DocumentFrameViewModel
import tv.dratenix.media.PlaybackRange
import tv.dratenix.media.SeekSlider
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.series.NodeUtils
import tv.dratenix.support.LoiLog
import tv.dratenix.ui.indicator.CircleIndicator
import tv.dratenix.utils.ConcurrentObservable

/**
 * Acts as the SlideHost for its slide thumbnail view, exposing page moves, play state and playback
 * position, each with its own observer list.
 */
class DocumentFrameFragment:
    MediaProviderFragment(),
    SlideHost
{
    companion object {
        private val TAG_SOURCE = createTag("source")
        private val TAG_DOCUMENT = createTag("document")
        /**
         * Key for the page index that onSaveInstanceState writes and onCreate reads back.
         */
        private val TAG_CLIP_INDEX = createTag("clip_index")
        private val TAG_ASSET = createTag("asset")


        /**
         * The source travels in the arguments bundle so it survives recreation; onCreate and
         * onActivityCreated both read it back under TAG_SOURCE.
         */
        fun newInstance(source: DocumentSource): DocumentFrameFragment {
            val fragment = DocumentFrameFragment()
            val arguments = Bundle()
            arguments.putParcelable(TAG_SOURCE, source)
            fragment.setArguments(arguments)
            return fragment
        }
    }

    // The use button looks for this listener on the parent fragment first and then on the
    // activity; if neither implements it, the click does nothing.
    interface OnUseButtonClickedListener {
        fun onDocumentFrameUseButtonClicked(clips: List<Clip>)
    }

    // notifyEach calls every registered observer in turn; the host uses it both to announce a new
    // Slide and to announce a change of current clip.
    class SlideObservable:
        ConcurrentObservable<SlideObserver>()
    {
        fun notifySlideChanged() {
            notifyEach { observer ->
                observer.onSlideChanged()
            }
        }

        /**
         * pageIndex is the slide's current index, passed together with the clip found at that
         * index.
         */
        fun notifyCurrentClipChanged(pageIndex: Int, clip: Clip?) {
            notifyEach { observer ->
                observer.onCurrentClipChanged(pageIndex, clip)
            }
        }
    }

    class PlayStateObservable: ConcurrentObservable<PlayStateObserver>() {
        fun notifyPlayStateChanged(playing: Boolean) {
            notifyEach { observer ->
                observer.onPlayStateChanged(playing)
            }
        }
    }

    class PlaybackPositionObservable: ConcurrentObservable<PlaybackPositionObserver>() {
        fun notifyPlaybackPositionChanged() {
            notifyEach { observer ->
                observer.onPlaybackPositionChanged()
            }
        }
    }

    //region views

    internal var flipView: FlipTextureView? = null
    // Faded out when the system bars hide and faded back in otherwise, in
    // onSystemBarsStateChanged.
    internal var overlayHost: View? = null
    // Hidden until a slide is bound; see updatePlayControlVisibilities.
    private var seekControlHost: View? = null
    internal var seekSlider: SeekSlider? = null
    private var volumeButton: VolumeButton? = null
    private var playButton: PathMarkupManualToggleButton? = null
    private var slideThumbnailView: SlideThumbnailView? = null
    private var titleView: AutoScrollTextView? = null
    private var useButton: Button? = null
    private var moreButton: PathMarkupButton? = null
    // Spins while clips load and while the flip view reports its page as not displayed; it is
    // stopped on a load error.
    internal var circleIndicator: CircleIndicator? = null

    //endregion

    private var morePopup: PopupWindow? = null

    // The ViewModel outlives configuration changes, so loaded clips and the asset tag are reused
    // on recreation instead of being fetched again.
    private var viewModel: DocumentFrameViewModel? = null
    // Restored page index; it is used as the starting page when clips are bound, and kept as a
    // fallback when saving before any slide exists.
    private var savedClipIndex: Int? = null
    private var source: DocumentSource? = null
    // Stays null until bindDocumentClips runs; most methods below return early or report an empty
    // state while it is null.
    override var slide: Slide? = null
        private set
    private val slideObservable = SlideObservable()
    private val playStateObservable = PlayStateObservable()
    internal val playbackPositionObservable = PlaybackPositionObservable()

    // For example, a restored index of 3 opens the slide at page 3, while a first launch with
    // nothing saved opens page 0.
    internal val initialPageIndex: Int
        get() {
            return savedClipIndex ?: 0
        }

    // Returns false when there is no slide or the slide is empty. Otherwise it sets the flip
    // view's page and re-syncs the play button with the controller's real state. The index is
    // passed through unchecked.
    override fun moveTo(index: Int): Boolean {
        slide?.let {
            if (it.size <= 0) {return false}

            flipView?.let {
                it.currentPageIndex = index
            }

            setPlayState(
                flipView?.playController?.isPlaying ?: false)

            return true
        }
        return false
    }

    // The new observer immediately receives the current page, so an observer added after binding
    // still starts with the right clip.
    override fun registerSlideObserver(observer: SlideObserver) {
        slideObservable.registerObserver(observer)
        notifyCurrentPageTo(observer)
    }

    // Returns silently while there is no slide or no current clip, so observers are never told
    // about a null clip from here.
    private fun notifyCurrentPageTo(observer: SlideObserver) {
        val clip = slide?.currentClip ?: return
        val currentIndex = slide?.currentIndex ?: return
        observer.onCurrentClipChanged(currentIndex, clip)
    }

    private fun notifyCurrentPage() {
        val clip = slide?.currentClip ?: return
        val currentIndex = slide?.currentIndex ?: return
        slideObservable.notifyCurrentClipChanged(currentIndex, clip)
    }

    override fun unregisterSlideObserver(observer: SlideObserver) {
        slideObservable.unregisterObserver(observer)
    }

    // Reads the play button's checked state rather than the controller. The two are kept in step
    // through setPlayState.
    override val isPlaying: Boolean
        get() {return playButton?.isChecked ?: false }

    // Restarts the controller only when the button is checked, so playback carries over when a new
    // player or play config arrives. It does nothing if the button is missing.
    internal fun continuePlay() {
        if (playButton?.isChecked ?: return) {
            flipView?.playController?.play()
        }
    }

    // The button's current state decides the direction: checked means pause, unchecked means play.
    // Nothing happens without both a button and a controller.
    private fun togglePlay() {
        playButton?.let {
            flipView?.playController?.let { controller ->
                if (it.isChecked) {
                    controller.pause()
                    setPlayState(false)
                } else {
                    controller.play()
                    setPlayState(true)
                }
            }
        }
    }

    // Updates only the button and the observers; callers must drive the controller themselves.
    internal fun setPlayState(playing: Boolean) {
        playButton?.isChecked = playing
        playStateObservable.notifyPlayStateChanged(playing)
    }

    override fun registerPlayStateObserver(observer: PlayStateObserver) {
        playStateObservable.registerObserver(observer)
    }

    override fun unregisterPlayStateObserver(observer: PlayStateObserver) {
        playStateObservable.unregisterObserver(observer)
    }

    // Taken from the slider; it is 0 when no slider exists.
    override val currentTimeUs: Long
        get() {return seekSlider?.currentTimeUs ?: 0L }

    override fun registerPlaybackPositionObserver(observer: PlaybackPositionObserver) {
        playbackPositionObservable.registerObserver(observer)
    }

    override fun unregisterPlaybackPositionObserver(observer: PlaybackPositionObserver) {
        playbackPositionObservable.unregisterObserver(observer)
    }

    // Must run after onCreateView, because the views it fills are found there; any view still null
    // is skipped. The order matters: slide observers hear of the new Slide first, then the flip
    // view gets its source and starting page, then the controls are shown and reset, and only then
    // is the current page announced.
    internal fun bindDocumentClips(document: ParcelableClipStore, pageIndex: Int) {
        slide = Slide(document, pageIndex)
        slide?.reload()
        slideObservable.notifySlideChanged()
        flipView?.let { view ->
            view.setSource(object : FlipViewSource {
                // Reports 0 pages while no slide is bound.
                override val pageCount: Int get() {
                    return slide?.size ?: 0
                }

                override fun getPageIdAt(index: Int): String? {
                    return slide?.get(index)?.id
                }

                override fun getPageSourceAt(
                    context: Context,
                    index: Int,
                    playController: PlayController,
                    drawController: DrawController,
                    annotationController: DrawController
                ): FlipPageSource<GLSprite>? {
                    // Returns null when there is no slide or the slide has no clip for this index.
                    val clip = slide?.get(index) ?: return null

                    // Each page gets its own ClipZoomAdapter, keyed by the page index.
                    return clip.createFlipPageSource(
                        context,
                        playController,
                        drawController,
                        annotationController,
                        ClipZoomAdapter(index)
                    )
                }

                // Passes the flip view's selection on to the slide, whose current clip is what the
                // seek slider and observers read.
                override fun selectPageAt(index: Int) {
                    val slideGuard = slide ?: return
                    slideGuard.selectAt(index)
                }

                // Returns -1 while no slide is bound.
                override fun getPageIndexBy(clipId: String?): Int {
                    return slide?.indexOfId(clipId) ?: -1
                }

                override fun getNextDocTopPageSource(
                    context: Context,
                    playController: PlayController,
                    drawController: DrawController,
                    annotationController: DrawController
                ): FlipPageSource<GLSprite>? {
                    // Only one document is shown, so there is never a neighbouring document to
                    // flip into; flipToNextDocument and flipToPreviousDocument agree by returning
                    // false.
                    return null
                }

                override fun getPrevDocTopPageSource(
                    context: Context,
                    playController: PlayController,
                    drawController: DrawController,
                    annotationController: DrawController
                ): FlipPageSource<GLSprite>? {
                    return null
                }
            })
        }
        flipView?.let {
            // Starts on the slide's current index, which the Slide took from pageIndex.
            it.currentPageIndex = slide?.currentIndex ?: 0
        }
        // The title view is filled and shown only when the source has a documentTitle; otherwise
        // it keeps its layout state.
        source?.let {
            val documentTitle = it.documentTitle
            if (documentTitle != null) {
                titleView?.let { view ->
                    view.scrollText = documentTitle
                }
                titleView?.visibility = View.VISIBLE
            }
        }
        useButton?.let {
            it.visibility = View.VISIBLE
        }
        // The more button appears when an asset tag exists or the device runs above KitKat. For
        // example, on a KitKat device with no asset tag it stays hidden.
        if (viewModel?.assetTag != null || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            moreButton?.let {
                it.visibility = View.VISIBLE
            }
        }

        // Runs after the flip view has its page, so the slider and play button match the clip now
        // shown.
        resetSeekSlider()
        updatePlayControlVisibilities()
        notifyCurrentPage()
    }

    //region fragment lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt yields 0 when the key is absent.
        savedInstanceState?.let { it ->
            savedClipIndex = it.getInt(TAG_CLIP_INDEX)
        }

        // Scoped to this fragment, so the same view model comes back after a configuration change.
        viewModel = ViewModelProviders.of(this).get(DocumentFrameViewModel::class.java)
        source = arguments?.getParcelable(TAG_SOURCE)
        (source as? MaterialBoxFile)?.let { file ->
            file.assetProxy?.let { assetProxy ->
                viewModel?.assetTag = AssetTag.fromRemoteId(assetProxy, file.extension, file.name)
                LoiLog.d("asset: ${viewModel?.assetTag}")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Prefers the live slide's index. When nothing is bound yet, for example on rotation
        // before loading finishes with a restored index of 2, it falls back to savedClipIndex and
        // saves 2 again.
        var clipIndex: Int? = null
        slide?.let {
            clipIndex = it.currentIndex
        }
        clipIndex = clipIndex ?: savedClipIndex
        clipIndex?.let {
            savedClipIndex = it
            LoiLog.d("save clip index=$clipIndex")
            outState.putInt(TAG_CLIP_INDEX, it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View? {
        LoiLog.d("onCreateView")
        // Every view is looked up with a safe cast, so a missing or mismatched view leaves its
        // field null, and each later use skips it.
        val ui = inflater.inflate(R.layout.fragment_document_frame, container, false)
        flipView = ui.findViewById<View>(R.id.document_frame_flip_view) as? FlipTextureView
        overlayHost = ui.findViewById<View>(R.id.document_frame_overlay_host)
        seekControlHost = ui.findViewById<View>(R.id.document_frame_seek_control_host)
        seekSlider = ui.findViewById<View>(R.id.document_frame_seek_slider) as? SeekSlider
        volumeButton = ui.findViewById<View>(R.id.document_frame_volume_button) as? VolumeButton
        playButton = ui.findViewById<View>(R.id.document_frame_play_pause_button) as? PathMarkupManualToggleButton
        slideThumbnailView = ui.findViewById<View>(R.id.document_frame_slide_thumbnail_view) as? SlideThumbnailView
        titleView = ui.findViewById<View>(R.id.document_frame_author_name_text) as? AutoScrollTextView
        useButton = ui.findViewById<View>(R.id.document_frame_use_button) as? Button
        moreButton = ui.findViewById<View>(R.id.document_frame_more_button) as? PathMarkupButton
        circleIndicator = ui.findViewById<View>(R.id.document_frame_circle_indicator) as? CircleIndicator

        flipView?.let {
            // Each page change resets the slider for the new clip and tells slide observers.
            it.setOnCurrentIndexChangedListener { _, _ ->
                onCurrentPageChanged()
            }
        }

        flipView?.let {
            // A tap toggles the system bars. Taps that ClickBacklash.accept rejects return false
            // and change nothing.
            it.setOnSingleTapUpListener { _, _ ->
                if (!ClickBacklash.accept()) { return@setOnSingleTapUpListener false }
                getDrateNixActivity()?.toggleSystemBarsFullscreenLayoutHideNavigationAndHidden()
                return@setOnSingleTapUpListener true
            }
        }

        flipView?.let {
            // Ignored until a slide is bound, since during loading the indicator is driven by
            // onActivityCreated. Afterwards it stops when the page becomes visible and starts when
            // it does not.
            it.setOnDisplayStateChangedListener { _, visible ->
                if (slide == null) return@setOnDisplayStateChangedListener
                if (visible) {
                    circleIndicator?.stop()
                } else {
                    circleIndicator?.start()
                }
            }
        }

        playButton?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Clicks outside the resumed state are ignored.
                    if (!isResumed) {return}
                    togglePlay()
                }
            })
        }

        seekSlider?.let {
            // The begin, seek and end steps are forwarded to the controller in that order; only
            // onSeek tells position observers.
            it.setOnSeekSliderChangeListener(object : SeekSlider.OnSeekSliderChangeListener {
                override fun onBeginSeeking(slider: SeekSlider) {
                    flipView?.playController?.beginSeeking(slider.currentTimeUs)
                }

                override fun onSeek(slider: SeekSlider) {
                    flipView?.playController?.seekTo(slider.currentTimeUs)
                    playbackPositionObservable.notifyPlaybackPositionChanged()
                }

                override fun onEndSeeking(slider: SeekSlider) {
                    flipView?.playController?.endSeeking()
                }
            })
        }

        volumeButton?.let {
            // Only a MediaClip stores volume, so changes on other clips are dropped.
            it.setVolumeChangedListener { volume ->
                val clip = slide?.currentClip as? MediaClip ?: return@setVolumeChangedListener
                clip.volume = volume
                volumeButton?.volume = volume
            }
        }

        flipView?.playController?.setDisallowOutOfRangePlayback(true)

        flipView?.playController?.setOnPlayerChangedListener(
            object : PlayController.OnPlayerChangedListener {
                // Player callbacks are moved to the UI thread, and the labeled lambda lets each
                // guard return early. Callbacks are skipped for an unavailable player or one whose
                // id no longer matches the current clip. Otherwise the slider is reset to the
                // player's real duration, the clip's duration is corrected to match, and playback
                // continues if the button is checked.
                override fun onPlayControllerPlayerChanged(playController: PlayController) { runOnUi { (one@{
                    if (!playController.isAvailable) { return@one }
                    if (playController.id != slide?.currentClip?.id) { return@one }
                    seekSlider?.reset(
                        playController.durationUs,
                        playController.currentUs,
                        playController.playbackRange)
                    slide?.currentClip?.fixDurationUs(playController.durationUs)
                    continuePlay()
                    playbackPositionObservable.notifyPlaybackPositionChanged()
                }).invoke() } }
            }
        )

        flipView?.playController?.setOnPlayConfigChangedListener(
            object : PlayController.OnPlayConfigChangedListener {
                // Uses the same guards as the player change, but leaves the clip's stored duration
                // untouched.
                override fun onPlayConfigChanged(playController: PlayController) { runOnUi { (one@{
                    if (!playController.isAvailable) { return@one }
                    if (playController.id != slide?.currentClip?.id) { return@one }
                    seekSlider?.reset(
                        playController.durationUs,
                        playController.currentUs,
                        playController.playbackRange)
                    continuePlay()
                    playbackPositionObservable.notifyPlaybackPositionChanged()
                }).invoke() } }
            }
        )

        flipView?.playController?.setOnPlaybackPositionChangedListener(
            object : PlayController.OnPlaybackPositionChangedListener {
                // Progress ticks only move the slider and notify position observers. A tick from a
                // stale or unavailable player is dropped.
                override fun onPlayControllerPlaybackPositionChanged(playController: PlayController) { runOnUi { (one@{
                    if (!playController.isAvailable) { return@one }
                    if (playController.id != slide?.currentClip?.id) { return@one }
                    seekSlider?.setCurrentTimeUs(playController.currentUs)
                    playbackPositionObservable.notifyPlaybackPositionChanged()
                }).invoke() } }
            }
        )

        flipView?.playController?.setOnPlaybackCompletedListener(
            object : PlayController.OnPlaybackCompletedListener {
                // On completion it tries to advance with moveNext(true). If a next page exists,
                // the new player's callback continues play. On the last page the button is
                // re-synced with the controller's real state.
                override fun onPlayControllerPlaybackCompleted(playController: PlayController) { runOnUi { (one@{
                    if (!playController.isAvailable) { return@one }
                    if (playController.id != slide?.currentClip?.id) { return@one }
                    if (flipView?.moveNext(true) ?: false) { return@one }
                    setPlayState(flipView?.playController?.isPlaying ?: false)
                }).invoke() } }
            }
        )

        moreButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isResumed && ClickBacklash.accept()) {
                    showMorePopup()
                }
            }
        })
        useButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed || !ClickBacklash.accept()) return

                // Takes the first clip and asks it for a re-identified run of pages to its end.
                // The click stops if either step yields null.
                val clip = slide?.firstOrNull() ?: return
                val pages = clip.reIdUntilEnd() ?: return

                // The first page is folded before the pages are handed to the listener.
                NodeUtils.fold(pages.first())

                val listener: OnUseButtonClickedListener? =
                    (parentFragment as? OnUseButtonClickedListener)
                    ?: (activity as? OnUseButtonClickedListener)

                listener?.onDocumentFrameUseButtonClicked(pages)
            }
        })
        ui.findViewById<View>(R.id.document_frame_back_button)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed || !ClickBacklash.accept()) return
                // Errors from popping the back stack go through handleException instead of
                // escaping the click.
                handleException {
                    getBackStackManager()?.popBackStack()
                }
            }
        })
        slideThumbnailView?.let {
            // Cleared again in onDestroyView, so the thumbnail view never holds this host past its
            // view's life.
            it.slideHost = this
        }

        return ui
    }

    // Returns while a popup is open, so at most one exists. The export action depends on the asset
    // tag: without one, the pages from the first clip onward are copied into PortableClips and
    // exported as PDF; with one, exportFile exports that asset.
    private fun showMorePopup() {
        if (morePopup?.isShowing ?: false) {return}

        val context = this.context ?: return
        val contentView = View.inflate(context, R.layout.layout_more_popup_document_frame, null)
        val exportButton = contentView.findViewById<View>(R.id.more_popup_export_button)
        val assetTag = viewModel?.assetTag
        if (assetTag == null) {
            exportButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    morePopup?.dismiss()
                    slide?.get(0)?.let {
                        exportPdf(PortableClips(it.copyUntilEnd()))
                    }
                }
            })
        } else {
            exportButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (!isResumed) {return}
                    if (!ClickBacklash.accept()) { return }
                    morePopup?.dismiss()
                    exportFile(assetTag)
                }
            })
        }

        // Built focusable and outside-touchable, so touching elsewhere dismisses it.
        val popup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.popup_background_mtrl_mult))
        popup.setOutsideTouchable(true)
        // Clearing the field on dismiss lets the next tap build a fresh popup.
        popup.setOnDismissListener(object : PopupWindow.OnDismissListener{
            override fun onDismiss() {
                morePopup?.let { it.setOnDismissListener(null) }
                morePopup = null
            }
        })
        morePopup = popup

        popup.showAsDropDown(moreButton)
    }

    // The listener is removed before dismissing, and the field is cleared here directly. Called
    // from onStop so no popup outlives the visible fragment.
    private fun dismissMorePopup() {
        morePopup?.let { it.setOnDismissListener(null) }
        morePopup?.dismiss()
        morePopup = null
    }

    override fun onActivityCreated(savedInstanceState:Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reuses clips the view model already holds, for example after rotation, binding them at
        // the restored page.
        viewModel?.value?.let { clips ->
            bindDocumentClips(clips, initialPageIndex)
        }

        // Observing with viewLifecycleOwner ties the observation to the view, so it ends in
        // onDestroyView.
        viewModel?.result?.observe(viewLifecycleOwner, object : Observer<Result<ParcelableClipStore>> {
            override fun onChanged(result: Result<ParcelableClipStore>?) {
                result ?: return

                // Results are posted to the UI thread and dropped when the fragment's view is
                // gone or the load was cancelled.
                postOnUi { (one@{
                    if (!isAdded || view == null) {return@one}
                    if (result.getCancelToken().isCanceled) {return@one}

                    val exception = result.getException()
                    // On failure the indicator stops and the exception goes to the app bus as an
                    // ExceptionEvent; nothing is bound.
                    if (exception != null) {
                        circleIndicator?.stop()
                        getDrateNixApp()?.busPost(ExceptionEvent(exception))
                        return@one
                    }

                    bindDocumentClips(result.getValue(), initialPageIndex)
                }).invoke() }
            }
        })

        val source: DocumentSource? = arguments?.getParcelable(TAG_SOURCE)

        // Loads only when nothing is bound yet. The indicator then runs until the page displays or
        // the load fails.
        if (slide == null) {
            circleIndicator?.start()
            viewModel?.loadClips(source)
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with busUnregister in onStop, so the @Subscribe handler receives events only
        // while the fragment is started.
        getDrateNixApp()?.busRegister(this)
        getDrateNixActivity()?.makeFullscreenLayoutHideNavigation()
    }

    override fun onResume() {
        super.onResume()
        // The flip view's texture is invalidated each time the fragment resumes.
        flipView?.invalidateTexture()
    }

    override fun onStop() {
        super.onStop()
        dismissMorePopup()
        getDrateNixApp()?.busUnregister(this)
    }

    override fun onDestroyView() {
        // The flip view is recycled and the thumbnail host detached before the superclass tears
        // down the view.
        flipView?.recycle()
        slideThumbnailView?.slideHost = null
        super.onDestroyView()
    }

    //endregion

    //region DrateNixBus event

    @Subscribe
    fun onSystemBarsStateChanged(event: SystemBarsStateEvent) {
        // Bus events are moved to the UI thread and ignored once the fragment is no longer added.
        runOnUi { (one@{
            if (!isAdded) {
                return@one
            }
            when (event.state) {
                // When hiding, the overlay fades to 0 and becomes INVISIBLE only when the fade
                // ends. When showing, it becomes VISIBLE as the fade starts and then rises to 1.
                // Either way it stays visible for the whole animation.
                SystemBarsState.HIDDEN ->
                    overlayHost?.animate()
                        ?.alpha(0f)
                        ?.setInterpolator(FastOutSlowInInterpolator())
                        ?.setListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator?) {
                                overlayHost?.visibility = View.INVISIBLE
                            }
                            override fun onAnimationStart(animation: Animator?) {
                            }
                            override fun onAnimationCancel(animation: Animator?) {
                            }
                            override fun onAnimationRepeat(animation: Animator?) {
                            }
                        })
                else ->
                    overlayHost?.animate()
                        ?.alpha(1f)
                        ?.setInterpolator(FastOutSlowInInterpolator())
                        ?.setListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator?) {
                            }
                            override fun onAnimationStart(animation: Animator?) {
                                overlayHost?.visibility = View.VISIBLE
                            }
                            override fun onAnimationCancel(animation: Animator?) {
                            }
                            override fun onAnimationRepeat(animation: Animator?) {
                            }
                        })
            }
        }).invoke() }
    }

    //endregion

    private fun onCurrentPageChanged() {
        resetSeekSlider()
        notifyCurrentPage()
    }

    // A media clip starts at the in point of its playback range and restores its volume. For
    // example, a range of 2 s to 5 s resets the slider at 2,000,000 us.
    private fun resetSeekSlider() {
        val clip = slide?.currentClip ?: return
        val durationUs = clip.durationUs
        val mediaClip = (clip as? MediaClip)
        if (mediaClip != null) {
            val playbackRange = mediaClip.playbackRange
            seekSlider?.reset(durationUs, playbackRange.inPointUs, playbackRange)
            volumeButton?.volume = mediaClip.volume
        } else {
            // Non-media clips span their whole duration.
            seekSlider?.reset(durationUs, 0L, PlaybackRange(0L, durationUs))
            playbackPositionObservable.notifyPlaybackPositionChanged()
        }
        updateSeekControlVisibilities()
    }

    // With no clip, the slider and volume are hidden. A media clip shows both. Any other clip
    // shows only the slider, and only when it has a narration asset.
    private fun updateSeekControlVisibilities() {
        val clip = slide?.currentClip

        if (clip == null) {
            seekSlider?.setEnabled(false)
            seekSlider?.visibility = View.GONE
            volumeButton?.visibility = View.GONE
            return
        }

        if (clip is MediaClip) {
            seekSlider?.let {
                it.setEnabled(true)
                it.visibility = View.VISIBLE
            }
            volumeButton?.visibility = View.VISIBLE
        } else {
            if (clip.gadgets.hasNarrationAsset) {
                // narration audio
                seekSlider?.let {
                    it.setEnabled(true)
                    it.visibility = View.VISIBLE
                }
            } else {
                seekSlider?.let {
                    it.setEnabled(false)
                    it.visibility = View.GONE
                }
            }
            volumeButton?.visibility = View.GONE
        }
    }

    // The seek host shows whenever a slide is bound. The play button shows only when the slide has
    // playable contents.
    private fun updatePlayControlVisibilities() {
        val slide = slide
        if (slide == null) {
            seekControlHost?.visibility = View.GONE
            playButton?.visibility = View.GONE
        } else {
            seekControlHost?.visibility = View.VISIBLE
            if (slide.hasPlayContents) {
                playButton?.visibility = View.VISIBLE
            } else {
                playButton?.visibility = View.GONE
            }
        }
    }

    // The activity's back-end status monitor is suspended while media is being provided and
    // resumed when providing completes.
    override fun onMediaProvidingStarted() {
        getDrateNixActivity()?.suspendBackEndStatusMonitor()
    }

    override fun onMediaProvidingCompleted() {
        getDrateNixActivity()?.resumeBackEndStatusMonitor()
    }

    override fun flipToNextDocument(): Boolean {
        return false
    }

    override fun flipToPreviousDocument(): Boolean {
        return false
    }

    // Always false here.
    override val isScreenSharing: Boolean
        get() {return false }
}
