/*
 * Runs the editor for one slide of cards, showing the slide's clips as pages of a FlipTextureView
 * and turning callbacks from the child tool fragments and dialogs into edits of the slide and the
 * session note. onCreate builds the Slide from the session note and a clip id, then hooks
 * PlayManager callbacks that drive the page player, the sync panel and remote reporting.
 * onCreateView binds the views and wires pager, seek, trim and volume listeners. onStart and
 * onStop register the bus, claim key dispatch and attach or drop the screen-sharing distributor,
 * which is sent page index, zoom, screen size and play settings. Slide, play-state and
 * playback-position observers are notified through small ConcurrentObservable subclasses.
 */
package tv.dratenix.loilonote.editor

import android.Manifest
import android.animation.Animator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.otto.Subscribe

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.backStackManager
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.hasNoChildFragments
import tv.dratenix.loilonote.drateNixActivity
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.core.DispatchKeyListener
import tv.dratenix.loilonote.core.FragmentIndex
import tv.dratenix.loilonote.desktop.ClipLayoutUtils
import tv.dratenix.loilonote.desktop.DesktopMetrics
import tv.dratenix.loilonote.editor.recording.RecordingFragment
import tv.dratenix.loilonote.editor.recording.RecordingState
import tv.dratenix.loilonote.model.DocumentAttachment
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.Note
import tv.dratenix.loilonote.model.PortableClips
import tv.dratenix.loilonote.model.SystemBarsState
import tv.dratenix.loilonote.model.SystemBarsStateEvent
import tv.dratenix.loilonote.model.clip.AudioClip
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.ClipStore
import tv.dratenix.loilonote.model.clip.ClipZoomAdapter
import tv.dratenix.loilonote.model.clip.ClipsZoomAdapter
import tv.dratenix.loilonote.model.clip.ColoredClip
import tv.dratenix.loilonote.model.clip.MediaClip
import tv.dratenix.loilonote.model.clip.PictureClip
import tv.dratenix.loilonote.model.clip.Slide
import tv.dratenix.loilonote.model.clip.TextClip
import tv.dratenix.loilonote.model.clip.TextGadget
import tv.dratenix.loilonote.model.clip.VideoClip
import tv.dratenix.loilonote.model.clip.WebClip
import tv.dratenix.loilonote.path_markup.PathMarkupManualToggleButton
import tv.dratenix.loilonote.screen_sharing.PlayManager
import tv.dratenix.loilonote.screen_sharing.UploadScreenSharingTemporaryDocumentDialogFragment
import tv.dratenix.loilonote.session.EditorScreenDistributor
import tv.dratenix.loilonote.session.MediaProviderFragment
import tv.dratenix.loilonote.session.ScreenSharingCommands
import tv.dratenix.loilonote.session.ScreenSharingEvent
import tv.dratenix.loilonote.ui.FlipTextureView
import tv.dratenix.loilonote.ui.FlipViewSource
import tv.dratenix.loilonote.ui.PlaySyncPanel
import tv.dratenix.loilonote.ui.TrajectoryPointerEvent
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.media.PlaybackRange
import tv.dratenix.media.SeekSlider
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.ink.InkTool
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.HorizontalAlignment
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.layers.VerticalAlignment
import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.series.NodeUtils
import tv.dratenix.support.Action1
import tv.dratenix.support.LoiLog
import tv.dratenix.ui.indicator.CircleIndicator
import tv.dratenix.utils.CenterAndScale
import tv.dratenix.utils.ConcurrentObservable

/**
 * Serves as the listener for the tool fragments and dialogs it shows in editor_frame_tool_host, so
 * most methods below are callbacks from those children. It also takes key events from the activity
 * while started and Otto bus events while registered.
 */
class EditorFrameFragment : MediaProviderFragment(),
        DispatchKeyListener,
        EditorToolFragment.OnEditorToolListener,
        DrawToolFragment.OnDrawToolListener,
        TextToolFragment.OnTextToolListener,
        RecordingFragment.OnRecordingToolListener,
        DrawPaletteFragment.OnDrawPaletteSelectionListener,
        ConfirmClearDrawnDialogFragment.OnClearDrawnConfirmedListener,
        EditClipTextDialogFragment.OnEditClipTextListener,
        UploadScreenSharingTemporaryDocumentDialogFragment.InteractionListener {

    /**
     * Key codes that count as typing in onDispatchKeyEvent; together with the letter and number
     * ranges there, an ACTION_DOWN of any of these opens the text editor or its dialog.
     */
    private val markKeys = intArrayOf(17, 18, // *, #
            55, 56, // , .
            68, 69, 70, 71, 72, 73, 74, 75, 76, 77, // ` - = [ ] \ ; ' / @
            81) // +

    /**
     * Extra key codes from Japanese keyboards that onDispatchKeyEvent treats as typing, checked
     * alongside markKeys.
     */
    private val japaneseKeys = intArrayOf(216, 217) // ¥, ろ

    /**
     * Bound in onCreateView and set back to null in onDestroyView, so every use is null-checked
     * and does nothing while no view exists. Other editor classes can read it but only this class
     * assigns it.
     */
    internal var flipView: FlipTextureView? = null
        private set

    /**
     * True only between onStart and onStop; initScreenDistributor checks it, so a sharing session
     * started while stopped gets its distributor at the next onStart.
     */
    private var isStarted = false

    /**
     * Token returned by the activity when this fragment takes key dispatch; held from onStart to
     * onStop and handed back on release. The null check in onStart keeps it from being taken
     * twice.
     */
    private var dispatchKeyOwnership: FragmentIndex? = null

    /**
     * Set by the first scroll callback of a gesture and cleared on touch-up, so the tool guide is
     * dismissed once per drag and reconsidered once when the finger lifts.
     */
    private var flipping = false

    /**
     * Built in onCreate only when both a session note and a clip id exist; while it is null the
     * pager gets zero pages and most tool actions do nothing.
     */
    override var slide: Slide? = null
        private set

    /**
     * True between onTextToolStarting and onTextToolStopped; while set, play controls are hidden
     * and a single tap opens the text dialog instead of toggling the system bars.
     */
    private var isTextEditing = false

    /**
     * Restored from saved state in onCreate and otherwise changed only by startScreenSharing and
     * stopScreenSharing; it decides whether zoom is forwarded, whether trim buttons show and
     * whether a distributor is created.
     */
    override var isScreenSharing = false
        private set

    /**
     * Only model and playback state is prepared here; views come later in onCreateView, which
     * reloads this slide.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var targetNote: Note? = null
        // A saved clip id wins over the argument, so after recreation the editor returns to the
        // page last shown rather than the page it was first opened on.
        val initialClipId = savedInstanceState?.getString(TAG_CLIP_ID) ?: arguments?.getString(TAG_CLIP_ID)
        LoiLog.d("initialClipId=$initialClipId")
        context?.drateNixApp?.userSession?.let {
            targetNote = it.note
        }
        // Both a note and a clip id are needed; if either is missing the slide stays null. The
        // note is cast to ClipStore for the Slide constructor.
        targetNote?.let { n ->
            initialClipId?.let { c ->
                slide = Slide(n as ClipStore, c)
            }
        }
        if (savedInstanceState != null) {
            isScreenSharing = savedInstanceState.getBoolean(TAG_IS_SCREEN_SHARING)
        }
        // A parcelled PlayManager replaces the fresh one; the callbacks below are assigned after
        // this so they attach to whichever instance is kept.
        savedInstanceState?.getParcelable<PlayManager>(TAG_PLAY_MANAGER)?.also {
            playManager = it
        }
        // Local play changes start or pause the page player, sync-wait changes show or hide the
        // sync panel, and remote play changes are reported to the distributor. onDestroy clears
        // all three.
        playManager.onIsLocalPlayingChanged = {
            syncLocalPlaybackStatus()
        }
        playManager.onIsSyncWaitingChanged = {
            updatePlaySyncUi()
        }
        playManager.onIsRemotePlayingChanged = {
            reportPlaybackStatus()
        }
    }

    /**
     * Stores the clip currently shown, not the one first passed in, together with sharing state
     * and the PlayManager, for onCreate to read back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        slide?.currentClip?.id?.also { c ->
            outState.putString(TAG_CLIP_ID, c)
        }
        outState.putBoolean(TAG_IS_SCREEN_SHARING, isScreenSharing)
        outState.putParcelable(TAG_PLAY_MANAGER, playManager)
    }

    /**
     * Pages may move only with no recording or a prepared but not yet started one; RECORDING and
     * RECORDED both block moveTo and the pager's index-changing veto.
     */
    internal val canMovePage: Boolean
        get() = recordState == RecordingState.NONE || recordState == RecordingState.IDLE

    /**
     * One-way zoom bridge shared by every page's ClipZoomAdapter: zooms made on a page are sent to
     * the distributor only while sharing, and no zoom is ever requested back, since
     * getRequestedZoom returns null and observer registration is ignored.
     */
    private val mZoomAdapter = object : ClipsZoomAdapter {
        override fun isSubscribed() = isScreenSharing

        override fun notifyZoom(clipIndex: Int, zoom: CenterAndScale) {
            // Only scaleY goes out as the single scale with the centre; with no distributor
            // nothing is sent.
            screenDistributor?.edit()?.also { ed ->
                val editor = ed.setZoom(clipIndex, zoom.scaleY, zoom.centerX, zoom.centerY)
                editor?.apply()
            }
        }

        override fun getRequestedZoom(clipIndex: Int): CenterAndScale? {
            return null
        }

        override fun requestZoom() {
        }

        override fun registerZoomRequestObserver(clipIndex: Int, observer: FlipPageSource.ZoomRequestObserver) = Unit

        override fun unregisterZoomRequestObserver(clipIndex: Int, observer: FlipPageSource.ZoomRequestObserver) = Unit
    }


    /**
     * View references from fragment_editor_frame, bound in onCreateView and cleared in
     * onDestroyView; any of them may be null if the layout lacks the id or type.
     */
    private var overlayHost: View? = null
    private var circleIndicator: CircleIndicator? = null
    private var playButton: PathMarkupManualToggleButton? = null
    private var playButtonAbovePlaceholder: View? = null
    private var playButtonBelowPlaceholder: View? = null
    private var seekControlHost: View? = null
    internal var seekSlider: SeekSlider? = null
        private set
    private var inPointButton: View? = null
    private var outPointButton: View? = null
    private var volumeButton: VolumeButton? = null
    private var slideThumbnailView: SlideThumbnailView? = null
    private var thumbnailListViewHost: View? = null
    private var playSyncPanel: PlaySyncPanel? = null

    /**
     * Non-null only while started, sharing and the current clip carries a document page tag; set
     * by initScreenDistributor and cleared by detachScreenDistributor.
     */
    private var screenDistributor: EditorScreenDistributor? = null

    /**
     * Reloads the slide and tells observers before inflating, binds every view, then wires pager,
     * tap, scroll, seek, trim and volume listeners. It ends by applying the starting slider range
     * and control visibility for the current clip.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        slide?.reload()
        slideObservable.notifySlideChanged()
        val view = inflater.inflate(R.layout.fragment_editor_frame, container, false)
        flipView = view.findViewById<View>(R.id.editor_frame_flip_view) as? FlipTextureView
        overlayHost = view.findViewById(R.id.editor_frame_overlay_host)
        circleIndicator = view.findViewById<View>(R.id.editor_frame_circle_indicator) as? CircleIndicator
        playButton = view.findViewById<View>(R.id.editor_frame_play_pause_button) as? PathMarkupManualToggleButton
        playButtonAbovePlaceholder = view.findViewById(R.id.editor_frame_play_pause_button_above_placeholder)
        playButtonBelowPlaceholder = view.findViewById(R.id.editor_frame_play_pause_button_below_placeholder)
        seekControlHost = view.findViewById(R.id.editor_frame_seek_control_host)
        seekSlider = view.findViewById<View>(R.id.editor_frame_seek_slider) as? SeekSlider
        inPointButton = view.findViewById(R.id.editor_frame_in_point_button)
        outPointButton = view.findViewById(R.id.editor_frame_out_point_button)
        volumeButton = view.findViewById<View>(R.id.editor_frame_volume_button) as? VolumeButton
        slideThumbnailView = view.findViewById<View>(R.id.editor_frame_slide_thumbnail_view) as? SlideThumbnailView
        thumbnailListViewHost = view.findViewById(R.id.editor_frame_thumbnail_list_view_host)
        playSyncPanel = view.findViewById<View>(R.id.editor_frame_play_sync_panel) as? PlaySyncPanel

        slideThumbnailView?.setSlideHost(this)

        // Sends the drawable area to the distributor each time the pager lays out, as size minus
        // padding clamped to at least 1. Example: width 1080 with left and right padding of 40
        // gives 1000; padding wider than the view gives 1.
        flipView?.onLaidOut = { fv ->
            val screenWidth = Math.max(1, fv.getWidth() - fv.contentPadding.left
                    - fv.contentPadding.right)
            val screenHeight = Math.max(1, fv.getHeight() - fv.contentPadding.top
                    - fv.contentPadding.bottom)
            screenDistributor?.edit()?.also { ed ->
                val editor = ed.setScreenSize(screenWidth.toFloat(), screenHeight.toFloat())
                editor?.apply()
            }
        }
        // Exposes the slide as pager pages: a null slide gives 0 pages, index -1 and no page
        // sources. Neighbouring-document pages are always null, matching flipToNextDocument and
        // flipToPreviousDocument returning false.
        flipView?.setSource(object : FlipViewSource {
            override val pageCount: Int
                get () =  slide?.size ?: 0

            override fun getPageIdAt(clipAt: Int): String? {
                return slide?.get(clipAt)?.id
            }

            override fun getPageIndexBy(clipId: String?): Int {
                return slide?.indexOfId(clipId) ?: -1
            }

            override fun getPageSourceAt(context: Context, clipAt: Int,
                                         playController: PlayController,
                                         drawController: DrawController,
                                         annotationController: DrawController):
                    FlipPageSource<GLSprite>? {
                // Each page source gets its own ClipZoomAdapter holding the page index and the
                // shared mZoomAdapter, so zoom reports carry the right clip index.
                return slide?.get(clipAt)?.createFlipPageSource(context, playController,
                        drawController, annotationController, ClipZoomAdapter(clipAt,
                        mZoomAdapter))
            }

            override fun getNextDocTopPageSource(context: Context,
                                                 playController: PlayController,
                                                 drawController: DrawController,
                                                 annotationController: DrawController):
                    FlipPageSource<GLSprite>? {
                return null
            }

            override fun getPrevDocTopPageSource(context: Context,
                                                 playController: PlayController,
                                                 drawController: DrawController,
                                                 annotationController: DrawController):
                    FlipPageSource<GLSprite>? {
                return null
            }

            override fun selectPageAt(clipAt: Int) {
                slide?.selectAt(clipAt)
            }
        })
        // -1 when there is no slide.
        flipView?.currentPageIndex = slide?.currentIndex ?: -1
        // The listener's result vetoes the move: it is allowed only when canMovePage holds and
        // handleException, wrapping the write-back, returns false.
        flipView?.setOnCurrentIndexChangingListener { fv, nextClipIndex ->
            // the current page's drawing is written back before the page may change
            canMovePage && !handleException {
                fv.feedbackCurrentPage()
            }
        }
        // After a page change the slider and controls are rebuilt for the new clip and observers
        // are told. While sharing, the new page index goes out with the clip's in point in
        // seconds, for example 2_500_000 µs becomes 2.5; a clip without a range sends 0.
        flipView?.setOnCurrentIndexChangedListener { fv, currentClipIndex ->
            resetSeekSlider()
            updatePlayControlVisibilities()
            notifyCurrentPage()

            screenDistributor?.also {
                val ed = slide?.currentClip?.playbackRange?.inPointUs ?: 0L
                it.edit().setPageIndex(fv.currentPageIndex, ed.toDouble() / 1E6).apply()
            }
        }
        // The circle indicator spins while the page is not displayed, and PlayManager learns the
        // display state so playback can follow it.
        flipView?.setOnDisplayStateChangedListener { fv, isDisplayed ->
            playManager.isDisplayed = isDisplayed
            if (isDisplayed) {
                circleIndicator?.stop()
            } else {
                circleIndicator?.start()
            }
        }

        // Returns whether the tap was consumed, and only acts when resumed and ClickBacklash
        // accepts it. Drawing and recording just re-hide navigation; text editing opens the text
        // dialog with the clip's current text if the clip has one; otherwise the tap toggles the
        // system bars.
        flipView?.setOnSingleTapUpListener { fv, ev ->
            if (isResumed && ClickBacklash.accept()) {
                if (fv.drawController.isDrawEnabled) {
                    drateNixActivity?.makeFullscreenLayoutHideNavigation()
                    false
                } else if (recordState != RecordingState.NONE) {
                    drateNixActivity?.makeFullscreenLayoutHideNavigation()
                    false
                } else if (isTextEditing) {
                    drateNixActivity?.makeFullscreenLayoutHideNavigation()
                    val text = slide?.currentClip?.gadgets?.text
                    if (text != null) {
                        EditClipTextDialogFragment.newInstance(text.getText())
                                .show(childFragmentManager, null)
                        true
                    } else {
                        false
                    }
                } else {
                    drateNixActivity?.toggleSystemBarsFullscreenLayoutHideNavigationAndHidden()
                    true
                }
            } else {
                false
            }
        }
        // The first scroll event of a drag dismisses the tool guide; every scroll event is
        // reported as handled.
        flipView?.setOnScrollListener { fv, dragging ->
            if (!flipping) {
                flipping = true
                val tool = childFragmentManager.findFragmentById(R.id.editor_frame_tool_host) as? EditorToolFragment
                tool?.dismissGuide()
            }
            true
        }
        // On lift the guide is shown again for the current clip if nextIndex equals the current
        // index, is -1 while the current index is 0, or is one past the current index (current 4,
        // nextIndex 5). Any other value skips showGuide.
        flipView?.setOnTouchUpListener { fv, itup ->
            if (flipping) {
                flipping = false
                val clipIndex = itup.nextIndex
                slide?.also {
                    when {
                        clipIndex in 0..(it.size - 1) && clipIndex == it.currentIndex -> {}
                        clipIndex < 0 && clipIndex + 1 == it.currentIndex -> {}
                        clipIndex - 1 == it.currentIndex -> {}
                        else -> return@also
                    }
                    val tool = childFragmentManager.findFragmentById(R.id.editor_frame_tool_host) as? EditorToolFragment
                    tool?.showGuide(it.currentClip)
                }
            }
        }
        // Ignored unless resumed, so taps that land during transitions do nothing.
        playButton?.setOnClickListener {
            if (isResumed) {
                togglePlayback()
            }
        }
        // Seeking is bracketed in both PlayManager and the page player. onSeek forwards positions
        // only while PlayManager reports seeking, then notifies position observers and reports to
        // the distributor. onEndSeeking closes both and refreshes the play button and play-state
        // observers.
        seekSlider?.setOnSeekSliderChangeListener(object : SeekSlider.OnSeekSliderChangeListener {
            override fun onBeginSeeking(seekSlider: SeekSlider) {
                playManager.beginSeeking()

                flipView?.playController?.also { pc ->
                    pc.beginSeeking(seekSlider.currentTimeUs)
                }
            }

            override fun onSeek(seekSlider: SeekSlider) {
                if (playManager.isSeeking)  {
                    flipView?.playController?.also { pc ->
                        pc.seekTo(seekSlider.currentTimeUs)
                    }
                    playbackPositionObservable.notifyPlaybackPositionChanged()
                    reportPlaybackStatus()
                }
            }

            override fun onEndSeeking(seekSlider: SeekSlider) {
                flipView?.playController?.also { pc ->
                    pc.endSeeking()
                }

                playManager.endSeeking()

                onUserPlayStateChanged()
            }
        })
        // Works only on a MediaClip. While playing, the in point takes the player's current
        // position; while paused, it takes the slider's position.
        inPointButton?.setOnClickListener {
            if (isResumed) {
                slide?.currentClip?.also { c ->
                    if (c is MediaClip) {
                        if (flipView?.playController?.isPlaying == true) {
                            c.applyCurrentToInPoint()
                        } else {
                            seekSlider?.also {
                                val inPointTimestampUs = it.currentTimeUs
                                c.setInPointUs(inPointTimestampUs)
                            }
                        }
                    }
                }
            }
        }
        // Same split as the in point, but an out point set during playback also pauses playback
        // straight after.
        outPointButton?.setOnClickListener {
            if (isResumed) {
                slide?.currentClip?.also { c ->
                    if (c is MediaClip) {
                        if (flipView?.playController?.isPlaying == true) {
                            c.applyCurrentToOutPoint()
                            pausePlayback()
                        } else {
                            seekSlider?.also {
                                val outPointTimestampUs = it.currentTimeUs
                                c.setOutPointUs(outPointTimestampUs)
                            }
                        }
                    }
                }
            }
        }
        // The chosen volume is stored on a MediaClip and echoed back to the button; other clip
        // types leave both unchanged.
        volumeButton?.setVolumeChangedListener { v ->
            slide?.currentClip?.also { c ->
                if (c is MediaClip) {
                    c.volume = v
                    volumeButton?.setVolume(v)
                }
            }
        }
        // Applies the current clip's range and controls before the player listeners below start
        // reporting.
        resetSeekSlider()
        // Each player listener object is constructed with this fragment.
        flipView?.playController?.setOnPlayerChangedListener(PlayerChangedListener(this))
        flipView?.playController?.setOnPlayConfigChangedListener(PlayConfigChangedListener(this))
        flipView?.playController?.setOnPlaybackPositionChangedListener(PlaybackPositionChangedListener(
                this))
        flipView?.playController?.setOnPlaybackCompletedListener(PlaybackCompletedListener(this))

        // Lets the user stop waiting for other members through PlayManager.doNotWait.
        playSyncPanel?.onDoNotWaitButtonClicked = {
            playManager.doNotWait()
        }

        updatePlayControlVisibilities()

        return view
    }

    /**
     * The main tool fragment is added only when no child exists, so after recreation the restored
     * child stack stays as it was instead of gaining a second tool.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (hasNoChildFragments()) {
            LoiLog.d("hasNoChildFragments=true")
            childFragmentManager.beginTransaction().add(R.id.editor_frame_tool_host,
                    EditorToolFragment()).commit()
        }
    }

    /**
     * Registers for bus events, claims key dispatch, then tries to attach the distributor and
     * refreshes the sync panel.
     */
    override fun onStart() {
        super.onStart()
        // Must be set before initScreenDistributor, which returns early while isStarted is false.
        isStarted = true
        drateNixApp?.busRegister(this)

        if (dispatchKeyOwnership == null) {
            dispatchKeyOwnership = drateNixActivity?.takeOwnershipForKeyDispatch(this)
        }

        initScreenDistributor()

        updatePlaySyncUi()
    }

    /**
     * State listeners are set on every resume. Draw state goes to the tool host only if it holds a
     * DrawToolFragment, and annotation state refreshes the main tool's annotation button; both
     * ignore calls once not resumed.
     */
    override fun onResume() {
        super.onResume()
        flipView?.drawController?.setStateListener(object : DrawController.StateListener {
            override fun onDrawControllerStateChanged(dc: DrawController) {
                if (isResumed) {
                    val tool = childFragmentManager.findFragmentById(R.id.editor_frame_tool_host) as? DrawToolFragment
                    tool?.applyState(dc)
                }
            }
        })
        flipView?.annotationController?.setStateListener(object : DrawController.StateListener {
            override fun onDrawControllerStateChanged(dc: DrawController) {
                if (isResumed) {
                    applyAnnotationState()
                }
            }
        })
        flipView?.invalidateTexture()
    }

    /**
     * Writes the current page's drawing back before leaving the foreground, with any exception
     * handed to handleException.
     */
    override fun onPause() {
        super.onPause()
        handleException {
            flipView?.feedbackCurrentPage()
        }
    }

    /**
     * Undoes onStart: releases key dispatch, unregisters from the bus and drops the distributor
     * reference.
     */
    override fun onStop() {
        super.onStop()
        isStarted = false
        if (dispatchKeyOwnership != null) {
            drateNixActivity?.releaseOwnershipForKeyDispatch(dispatchKeyOwnership)
            dispatchKeyOwnership = null
        }
        drateNixApp?.busUnregister(this)

        // Only the local reference and its status callback are dropped; the session's distributor
        // is destroyed only in stopScreenSharing, and isScreenSharing stays set so onStart
        // attaches again.
        detachScreenDistributor()
    }

    /**
     * Recycles the pager, detaches the thumbnail view from this host and nulls every view, so
     * later callbacks reach no detached view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        flipView?.recycle()
        slideThumbnailView?.setSlideHost(null)
        playSyncPanel = null
        thumbnailListViewHost = null
        slideThumbnailView = null
        volumeButton = null
        outPointButton = null
        inPointButton = null
        seekSlider = null
        seekControlHost = null
        playButtonBelowPlaceholder = null
        playButtonAbovePlaceholder = null
        playButton = null
        circleIndicator = null
        overlayHost = null
        flipView = null
    }

    /**
     * Clears the PlayManager callbacks set in onCreate so they no longer call into this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        playManager.onIsSyncWaitingChanged = null
        playManager.onIsRemotePlayingChanged = null
        playManager.onIsLocalPlayingChanged = null
    }

    /**
     * Bus subscriber; the work is run on the UI thread and skipped when the fragment is no longer
     * added. Hidden bars fade the overlay out, any other state fades it in, and visibility changes
     * only in the listeners' end callbacks.
     */
    @Subscribe
    fun onSystemBarsStateChanged(event: SystemBarsStateEvent) {
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }
            overlayHost?.also { view ->
                when (event.state) {
                    SystemBarsState.HIDDEN -> {
                        // isVisibleOverlayHost stops repeated events from restarting the same
                        // fade; cancelling first keeps a fade-in and a fade-out from running
                        // together.
                        if (isVisibleOverlayHost) {
                            isVisibleOverlayHost = false
                            view.animate().also {
                                it.cancel()
                            }.alpha(0.0f)
                                    .setDuration(SystemBarsStateEvent.UI_ANIMATION_DELAY)
                                    .setInterpolator(FastOutSlowInInterpolator())
                                    .setListener(OverlayFadeOutListener(view))
                        }
                    }
                    else -> {
                        if (!isVisibleOverlayHost) {
                            isVisibleOverlayHost = true
                            view.animate().also {
                                it.cancel()
                            }.alpha(1.0f)
                                    .setDuration(SystemBarsStateEvent.UI_ANIMATION_DELAY)
                                    .setInterpolator(FastOutSlowInInterpolator())
                                    .setListener(OverlayFadeInListener(view))
                        }
                    }
                }
            }
        }
    }

    /**
     * Target state of the last overlay fade started, beginning visible to match the layout.
     */
    private var isVisibleOverlayHost = true

    /**
     * Driven by the recording callbacks: prepare sets IDLE, starting sets RECORDING, completed or
     * restored sets RECORDED, and stopping the tool returns to NONE.
     */
    internal var recordState = RecordingState.NONE
        private set

    private val slideObservable = SlideObservable()

    /**
     * A new observer is told the current clip and index at once so it needn't wait for the next
     * page change; nothing is sent if there is no current clip.
     */
    override fun registerSlideObserver(observer: SlideObserver) {
        slideObservable.registerObserver(observer)
        notifyCurrentPageTo(observer)
    }

    override fun unregisterSlideObserver(observer: SlideObserver) {
        slideObservable.unregisterObserver(observer)
    }

    /**
     * Refused while recording blocks page moves; otherwise the index is handed to the pager and
     * true is returned without checking the index range.
     */
    override fun moveTo(clipIndex: Int): Boolean {
        if (!canMovePage) {
            return false
        }
        flipView?.currentPageIndex = clipIndex
        return true
    }

    private val playStateObservable = PlayStateObservable()

    override fun registerPlayStateObserver(observer: PlayStateObserver) {
        playStateObservable.registerObserver(observer)
    }

    override fun unregisterPlayStateObserver(observer: PlayStateObserver) {
        playStateObservable.unregisterObserver(observer)
    }

    /**
     * Reports the user's intended play state held by PlayManager, not what the page player is
     * doing.
     */
    override val isPlaying get() = playManager.isUserPlaying

    /**
     * Keeps the play button's checked state and play-state observers in step with PlayManager;
     * every play, pause and seek change made here ends with this call.
     */
    private fun onUserPlayStateChanged() {
        playButton?.isChecked = playManager.isUserPlaying
        playStateObservable.notifyPlayStateChanged(playManager.isUserPlaying)
    }

    /**
     * Replaced in onCreate by a parcelled copy when one was saved; only this class assigns it.
     */
    internal var playManager = PlayManager()
        private set

    internal fun continuePlayback() {
        playManager.continuePlay()
        onUserPlayStateChanged()
    }

    internal fun pausePlayback() {
        playManager.pause()
        onUserPlayStateChanged()
    }

    private fun playPlayback() {
        playManager.play()
        onUserPlayStateChanged()
    }

    /**
     * Pauses if the user is playing. Otherwise, when the page player holds the current clip and
     * has completed, it first rewinds player and slider to the in point, so play restarts at the
     * trim start rather than at the end. Example: completed with in point 1_000_000 µs seeks to 1
     * s, then plays.
     */
    private fun togglePlayback() {
        if (playManager.isUserPlaying) {
            pausePlayback()
        } else {
            (flipView?.playController)?.also { pc ->
                if (pc.isAvailable) {
                    val clipId = pc.id
                    val currentClipId = slide?.currentClip?.id
                    if (clipId == currentClipId) {
                        val isCompleted = pc.isCompleted;
                        if (isCompleted) {
                            val inPointUs = pc.playbackRange.inPointUs
                            pc.beginSeeking(inPointUs)
                            seekSlider?.currentTimeUs = inPointUs
                            pc.endSeeking()
                        }
                    }
                }
            }
            playPlayback()
        }
    }

    /**
     * Sends play state only when a distributor and the slider exist; the early return leaves the
     * function. Completion counts only if the player holds the current clip, and is reported false
     * while seeking. The position goes in seconds.
     */
    internal fun reportPlaybackStatus() {
        screenDistributor?.also { ed ->
            val currentTimeUs = seekSlider?.currentTimeUs ?: return
            var isCompleted = false
            (flipView?.playController)?.also { pc ->
                if (pc.isAvailable) {
                    val clipId = pc.id
                    val currentClipId = slide?.currentClip?.id
                    if (clipId == currentClipId) {
                        isCompleted = pc.isCompleted;
                    }
                }
            }
            ed.edit().setPlaySettings(playManager.isRemotePlaying, playManager.playToken,
                    currentTimeUs.toDouble() / 1E6, isCompleted && !playManager.isSeeking).apply()
        }
    }

    /**
     * Taken from the slider; 0 while no view exists.
     */
    override val currentTimeUs: Long
        get() = seekSlider?.currentTimeUs ?: 0L

    /**
     * Notified on every forwarded seek and when a non-media clip resets the slider.
     */
    internal val playbackPositionObservable = PlaybackPositionObservable()

    override fun registerPlaybackPositionObserver(observer: PlaybackPositionObserver) {
        playbackPositionObservable.registerObserver(observer)
    }

    override fun unregisterPlaybackPositionObserver(observer: PlaybackPositionObserver) {
        playbackPositionObservable.unregisterObserver(observer)
    }

    /**
     * Each time the main tool starts, navigation is re-hidden and its annotation button is matched
     * to the renderer.
     */
    override fun onEditorToolStarted() {
        drateNixActivity?.makeFullscreenLayoutHideNavigation()
        applyAnnotationState()
    }

    /**
     * With no pager, annotation rendering counts as on, so the button shows checked.
     */
    private fun applyAnnotationState() {
        val isRendering = flipView?.annotationController?.isRendering ?: true
        val tool = childFragmentManager.findFragmentById(R.id.editor_frame_tool_host) as? EditorToolFragment
        tool?.setAnnotationButtonChecked(isRendering)
    }

    override fun onEditorToolStopped() {
    }

    /**
     * Pops the latest back-stack entry on the fragment manager holding this fragment; with no
     * manager it only logs.
     */
    override fun onEditorToolBackButtonClicked() {
        handleException {
            val mangaer = fragmentManager
            if (mangaer != null) {
                backStackManager?.popLastBackStackOn(mangaer)
            } else {
                LoiLog.d("fragmentManager is null")
            }
        }
    }

    /**
     * The laser pointer is turned off and the last pen restored before the draw tool opens, so it
     * always starts on a pen. The tool swap happens only when nextBackStack returns a name.
     */
    override fun onEditorToolDrawButtonClicked() {
        flipView?.also { fv ->
            fv.drawController.isTrajectoryPointerEnabled = false
            fv.drawController.restoreLastPenTool()
        }
        backStackManager?.nextBackStack()?.also { name ->
            childFragmentManager.beginTransaction()
                    .replace(R.id.editor_frame_tool_host, DrawToolFragment.newInstance(!isScreenSharing, false))
                    .setTransition((FragmentTransaction.TRANSIT_FRAGMENT_OPEN))
                    .addToBackStack(name)
                    .commit()
        }
    }

    /**
     * Shown under TAG_EDIT_CLIP_TEXT_DIALOG so onDispatchKeyEvent can tell whether one is already
     * open.
     */
    private fun showEditClipTextDialog() {
        slide?.currentClip?.also { c ->
            val text = c.gadgets.text
            EditClipTextDialogFragment.newInstance(text.getText())
                    .show(childFragmentManager, TAG_EDIT_CLIP_TEXT_DIALOG)
        }
    }

    /**
     * Swaps the main tool for the text tool on the back stack and opens the text dialog straight
     * away; with no back-stack name neither happens.
     */
    private fun launchTextEditor() {
        backStackManager?.nextBackStack()?.also { name ->
            childFragmentManager.beginTransaction()
                    .replace(R.id.editor_frame_tool_host, TextToolFragment())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(name)
                    .commit()
            showEditClipTextDialog()
        }
    }

    /**
     * On key-down, letter, number, mark, Japanese and Enter keys start text editing: from the main
     * tool it launches the text editor; from the text tool it opens the dialog if none is showing.
     * Other actions are consumed only when one of those happens, and ClickBacklash throttles them.
     */
    override fun onDispatchKeyEvent(ev: KeyEvent): Boolean {
        if (ev.action == KeyEvent.ACTION_DOWN) {
            if ((29..54).contains(ev.keyCode)
                    || (7..16).contains(ev.keyCode) // number row
                    || markKeys.contains(ev.keyCode)
                    || japaneseKeys.contains(ev.keyCode)
                    || ev.keyCode == KeyEvent.KEYCODE_ENTER) {
                if (ClickBacklash.accept()) {
                    val fragment = childFragmentManager.findFragmentById(R.id.editor_frame_tool_host)
                    when {
                        fragment is EditorToolFragment -> {
                            launchTextEditor()
                            return true
                        }
                        fragment is TextToolFragment -> {
                            if (childFragmentManager.findFragmentByTag(TAG_EDIT_CLIP_TEXT_DIALOG) == null) {
                                showEditClipTextDialog()
                                return true
                            }
                        }
                    }
                }
            }
        } else {
            // Any non-down event reaches here, so arrows act on key-up. Left and right move one
            // page and are consumed whenever a slide exists, even at the ends or when moveTo
            // refuses during recording.
            if (ev.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                val slide = slide
                if (slide != null) {
                    if (slide.currentIndex > 0) {
                        moveTo(slide.currentIndex - 1)
                    }
                    return true
                } else {
                    return false
                }
            } else if (ev.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                val slide = slide
                if (slide != null) {
                    if (slide.currentIndex < slide.size - 1) {
                        moveTo(slide.currentIndex + 1)
                    }
                    return true
                } else {
                    return false
                }
            }
        }
        return false
    }

    override fun onEditorToolTextButtonClicked() {
        launchTextEditor()
    }

    /**
     * Stores the dialog's final text and redraws the clip; unlike the style callbacks below,
     * observers are not notified.
     */
    override fun onEditClipTextDialogDismissed(text: String) {
        slide?.currentClip?.also { c ->
            c.gadgets.text.text = text
            c.refresh()
        }
    }

    /**
     * Each style change is written to the clip's text gadget, redrawn and announced to slide
     * observers as a current-clip change.
     */
    override fun onEditClipTextDialogHAlignmentChanged(alignment: HorizontalAlignment) {
        slide?.currentClip?.also { c ->
            c.gadgets.text.hAlignment = alignment
            c.refresh()
            notifyCurrentPage()
        }
    }

    override fun onEditClipTextDialogVAlignmentChanged(alignment: VerticalAlignment) {
        slide?.currentClip?.also { c ->
            c.gadgets.text.vAlignment = alignment
            c.refresh()
            notifyCurrentPage()
        }
    }

    override fun onEditClipTextDialogFontSizeChanged(fontSize: Float) {
        slide?.currentClip?.also { c ->
            c.gadgets.text.fontSize = fontSize
            c.refresh()
            notifyCurrentPage()
        }
    }

    override fun onEditClipTextDialogForeColorChanged(color: Int) {
        slide?.currentClip?.also { c ->
            c.gadgets.text.foreColor = color
            c.refresh()
            notifyCurrentPage()
        }
    }

    /**
     * Pauses first, then reports a missing microphone as an ExceptionEvent on the bus and stops.
     * On API 23 and later, a missing RECORD_AUDIO permission is requested and the result arrives
     * in onRequestPermissionsResult; otherwise the recorder opens at once.
     */
    override fun onEditorToolRecordingButtonClicked() {
        pausePlayback()
        val context: Context? = context
        if (context != null) {
            if (!context.packageManager
                    .hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                context.drateNixApp.busPost(ExceptionEvent(
                        UnsupportedOperationException(
                                context.getString(R.string.microphone_not_connected))))
                return
            }
        } else {
            LoiLog.d("context is null")
            return
        }
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf<String>(Manifest.permission.RECORD_AUDIO),
                        PERMISSION_REQUEST_CODE)
            } else {
                launchRecordingFragment()
            }
        } else {
            launchRecordingFragment()
        }
    }

    /**
     * Launches the recorder only if the first result is granted. The launch is posted and rechecks
     * isResumed, so no fragment transaction runs while the fragment is not resumed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        LoiLog.d("onRequestPermissionsResult $requestCode")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    postOnUi {
                        if (isResumed) {
                            launchRecordingFragment()
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps the tool host to the recording tool on the back stack; nothing happens without a
     * back-stack name.
     */
    private fun launchRecordingFragment() {
        backStackManager?.nextBackStack()?.also { name ->
            childFragmentManager.beginTransaction()
                    .replace(R.id.editor_frame_tool_host, RecordingFragment())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(name)
                    .commit()
        }
    }

    /**
     * Only a ColoredClip takes a back colour; the page texture is invalidated so the new colour
     * shows.
     */
    override fun onEditorToolBackColorSelected(color: Int) {
        (slide?.currentClip as? ColoredClip)?.also {
            it.color = color
            flipView?.invalidateTexture()
        }
    }

    override fun onEditorToolDurationSelected(durationUs: Long) {
        slide?.currentClip?.also {
            it.durationUs = durationUs
        }
    }

    /**
     * Asks the parent fragment first, then the activity, to handle the web button with the clip
     * id; nothing happens unless the current clip is a WebClip and one of them implements the
     * interface.
     */
    override fun onEditorToolWebButtonClicked() {
        val webClip = slide?.currentClip as? WebClip
        if (webClip != null) {
            val clipId = webClip.id
            var callback = parentFragment as? OnEditorToolWebButtonListener ?: activity as?
                    OnEditorToolWebButtonListener
            callback?.onEditorToolWebButtonClicked(clipId)
        }
    }

    /**
     * Flips annotation rendering on or off; the annotation state listener set in onResume then
     * updates the tool's button.
     */
    override fun onEditorToolToggleAnnotationButtonClicked() {
        flipView?.also { fv ->
            if (fv.annotationController?.isRendering == true) {
                fv.annotationController?.suspendRendering()
            } else {
                fv.annotationController?.resumeRendering()
            }
        }
    }

    /**
     * Needs an open note and a current clip at index 0 or above. The clip is added to the note,
     * placed right of the current clip on the desktop and linked to it, then inserted after the
     * current page, announced and shown. Example: current index 2 puts the clip at 3 and moves
     * there.
     */
    private fun addClip(clip: Clip) {
        drateNixApp?.also { a ->
            a.userSession?.also { s ->
                val note = s.note
                if (!note.isOpened) {
                    return
                }
                slide?.also { s ->
                    if (s.currentClip != null) {
                        val currentIndex = s.currentIndex
                        if (currentIndex < 0) {
                            return
                        }
                        note.add(clip)

                        (context)?.also { c ->
                            val metrics = DesktopMetrics(c)
                            val cc = s.currentClip!!
                            val conn = NodeUtils.getConnection(cc)
                            if (conn != null) {
                                ClipLayoutUtils.setDesktopPositionOnRight(metrics, cc, clip)
                                ClipLayoutUtils.avoidDesktopPosition(metrics, cc, clip)
                                NodeUtils.forceInterruptAsBelongToSource(clip, false, conn)
                            } else {
                                ClipLayoutUtils.setDesktopPositionOnRight(metrics, cc, clip)
                                NodeUtils.connect(cc, false, clip, NodeUtils.As.SAME_GROUP)
                            }
                        } ?: LoiLog.d("context is null")

                        s.addClip(currentIndex + 1, clip)
                        slideObservable.notifyClipAdded(currentIndex + 1, clip)
                        moveTo(currentIndex + 1)
                    }
                }
            }
        }
    }

    /**
     * Same flow as addClip for several clips, with layout and linking done through the first clip
     * only. Its one caller passes at least two clips, which clips.first() needs.
     */
    private fun addClips(clips: List<Clip>) {
        drateNixApp?.also { a ->
            a.userSession?.also { s ->
                val note = s.note
                if (!note.isOpened) {
                    return
                }
                slide?.also { s ->
                    if (s.currentClip != null) {
                        val currentIndex = s.currentIndex
                        if (currentIndex < 0) {
                            return
                        }

                        note.addAll(clips)

                        (context)?.also { c ->
                            val metrics = DesktopMetrics(c)
                            val cc = s.currentClip!!
                            val conn = NodeUtils.getConnection(cc)
                            if (conn != null) {
                                val rc: Clip = clips.first()
                                // For a folded current clip, the first new clip and the
                                // connection's outlet are both placed right of the group's top
                                // clip instead of the current clip.
                                if (cc.isFolded) {
                                    val gc: Clip = NodeUtils.getTopOfGroup(cc) as Clip
                                    ClipLayoutUtils.setDesktopPositionOnRight(metrics, gc, rc)
                                    ClipLayoutUtils.setDesktopPositionOnRight(metrics, gc, conn.outlet as Clip, true)
                                } else {
                                    ClipLayoutUtils.setDesktopPositionOnRight(metrics, cc, rc)
                                }
                                ClipLayoutUtils.avoidDesktopPosition(metrics, cc, rc)
                                NodeUtils.forceInterruptAsBelongToSource(clips.first(), true, conn)
                            } else {
                                ClipLayoutUtils.setDesktopPositionOnRight(metrics, cc, clips.first())
                                // Unlike a single clip, a batch without a connection is connected
                                // as a different group.
                                NodeUtils.connect(cc, false, clips.first(), NodeUtils.As.DIFFERENT_GROUP)
                            }
                        }
                        s.addClipAll(currentIndex + 1, clips)
                        slideObservable.notifyClipsAdded(currentIndex + 1, clips)
                        moveTo(currentIndex + 1)
                    }
                }
            }
        }
    }

    /**
     * Walks from the current clip with enumerateUntilTop and returns the first TextClip found, or
     * null when there is no slide, no current clip or no text clip.
     */
    private fun findTextClipForward(): TextClip? {
        slide?.also { slide ->
            slide.currentClip?.also { cur ->
                return cur.enumerateUntilTop().find { it is TextClip } as? TextClip
            }
        }
        return null
    }

    /**
     * A new text card copies back colour and text style from the nearest text clip found, so a run
     * of text cards keeps one look; without one it keeps the default colours.
     */
    override fun onEditorToolAddTextCardButtonClicked() {
        drateNixApp?.also { a ->
            a.userSession?.also { s ->
                val c = s.createTextClip(TextGadget.DEFAULT_TEXT_CLIP_FORE_COLOR, Color.WHITE)
                findTextClipForward()?.also {
                    c.content.color = it.content.color
                    c.gadgets.text.applyStyle(it.gadgets.text)
                }
                addClip(c)
            }
        }
    }

    override fun onEditorToolAddDrawCardButtonClicked() {
        drateNixApp?.also { a ->
            a.userSession?.also { s ->
                addClip(s.createDrawnClip())
            }
        }
    }

    override fun onEditorToolAddWebCardButtonClicked() {
        drateNixApp?.also { a ->
            a.userSession?.also { s ->
                addClip(s.createWebClip())
            }
        }
    }

    override fun onEditorToolAddMapCardButtonClicked() {
        drateNixApp?.also { a ->
            a.userSession?.also { s ->
                addClip(s.createMapClip())
            }
        }
    }

    override fun onEditorToolPickButtonClicked() {
        launchContentPicker()
    }

    /**
     * Each import is passed to the superclass and then inserted after the current page.
     */
    override fun onPictureImportCompleted(clip: PictureClip, entranceId: Int) {
        super.onPictureImportCompleted(clip, entranceId)
        addClip(clip)
    }

    override fun onVideoImportCompleted(clip: VideoClip, entranceId: Int) {
        super.onVideoImportCompleted(clip, entranceId)
        addClip(clip)
    }

    override fun onAudioImportCompleted(clip: AudioClip, entranceId: Int) {
        super.onAudioImportCompleted(clip, entranceId)
        addClip(clip)
    }

    override fun onEditorToolPhotoButtonClicked() {
        launchImageCapture()
    }

    override fun onEditorToolVideoButtonClicked() {
        launchVideoCapture()
    }

    /**
     * An empty import does nothing, a single clip goes through addClip and larger imports through
     * addClips.
     */
    override fun onPdfImportCompleted(importedClips: List<Clip>) {
        super.onPdfImportCompleted(importedClips)
        if (importedClips.isEmpty()) {
            return
        }
        if (importedClips.size == 1) {
            addClip(importedClips[0])
        } else {
            addClips(importedClips)
        }
    }

    override fun onEditorToolAnimationButtonClicked() {
    }

    override fun onEditorToolMusicButtonClicked() {
    }

    /**
     * Playback is paused whenever the tool shows a popup.
     */
    override fun onEditorToolPopupShowing() {
        pausePlayback()
    }

    /**
     * Clones the whole chain from the top of the current clip with new ids, gives the first clone
     * a SHIFT entrance, hands the clones to the note's pending clips and leaves the editor. The
     * clones are not inserted into this slide.
     */
    override fun onEditorToolCopyAllCardButtonClicked() {
        drateNixApp?.also { a ->
            a.userSession?.also { s ->
                if (!s.note.isOpened) {
                    return
                }
                slide?.also { ss ->
                    if (ss.currentClip != null) {
                        ss.currentClip!!.also { cc ->
                            val tp = NodeUtils.getTop(cc) as Clip
                            val cloneClips = tp.reIdUntilEnd()
                            cloneClips.first().setEntranceTransition(
                                    Clip.EntranceTransition(Clip.EntranceTransitionType.SHIFT))
                            s.note.putPendingClips(cloneClips)
                            handleException {
                                backStackManager?.popBackStack()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A copy of the current clip with a new id is inserted right after it.
     */
    override fun onEditorToolCopyThisCardOnlyButtonClicked() {
        slide?.also { s ->
            if (s.currentClip != null) {
                s.currentClip!!.also { cc ->
                    addClip(cc.reId())
                }
            }
        }
    }

    /**
     * Unlinks the current clip, removes it from the note and the slide and notifies observers. If
     * the slide then has no current index the editor is left; otherwise the pager is sent to the
     * slide's new current index.
     */
    override fun onEditorToolDeleteButtonClicked() {
        drateNixApp?.also { a ->
            a.userSession?.also { s ->
                if (!s.note.isOpened) {
                    return
                }
                slide?.also { ss ->
                    if (ss.currentClip != null) {
                        ss.currentClip!!.also { cc ->
                            NodeUtils.getOutOfConnection(cc, false)
                            s.note.remove(cc)
                            ss.removeClip(cc)
                            slideObservable.notifyClipRemoved(cc)
                            if (ss.currentIndex < 0) {
                                handleException {
                                    backStackManager?.popBackStack()
                                }
                            } else {
                                moveTo(ss.currentIndex)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Exports from the slide's first clip to the end as PortableClips; an empty slide exports
     * nothing.
     */
    override fun onEditorToolExportButtonClicked() {
        slide?.also { s ->
            s.get(0)?.also { t ->
                exportPdf(PortableClips(t.copyUntilEnd()))
            }
        }
    }

    /**
     * Pauses, locks quick scaling and turns drawing on. If the laser pointer was left on, the view
     * is held to scale-only and the activity's pointer playing and tracking are switched on. The
     * tool then mirrors the draw state and play controls are hidden.
     */
    override fun onDrawToolStarted() {
        pausePlayback()
        flipView?.also { fv ->
            fv.disableQuickScale(true)
            fv.drawController.isDrawEnabled = true
            if (fv.drawController.isTrajectoryPointerEnabled) {
                fv.setScaleOnly(true)
                drateNixActivity?.setPointerPlaying(true)
                drateNixActivity?.setPointerTrackingEnabled(true)
            }
            val tool = childFragmentManager.findFragmentById(R.id.editor_frame_tool_host) as? DrawToolFragment
            tool?.applyState(fv.drawController)
        }
        updatePlayControlVisibilities()
        drateNixActivity?.makeFullscreenLayoutHideNavigation()
    }

    /**
     * Reverses onDrawToolStarted and writes the drawing back to the page once drawing is off.
     */
    override fun onDrawToolStopped() {
        drateNixActivity?.setPointerTrackingEnabled(false)
        drateNixActivity?.setPointerPlaying(false)
        flipView?.also { fv ->
            fv.setScaleOnly(false)
            fv.disableQuickScale(false)
            fv.drawController.isDrawEnabled = false
            fv.feedbackCurrentPage()
        }
        updatePlayControlVisibilities()
    }

    override fun onDrawToolSendBackButtonClick()  = Unit

    override fun onDrawToolDoneButtonClick() {
        if (isResumed && ClickBacklash.accept()) {
            handleException {
                backStackManager?.popBackStack()
            }
        }
    }

    /**
     * With the laser on, the pen button turns it off and restores the last pen; with the eraser
     * active it restores the pen; otherwise, if ClickBacklash allows, it opens the palette with
     * the current tool, width and colour.
     */
    override fun onDrawToolPenToolButtonClick(buttonRect: Rect) {
        if (isResumed) {
            handleException {
                flipView?.also { fv ->
                    if (fv.drawController.isTrajectoryPointerEnabled) {
                        fv.drawController.isTrajectoryPointerEnabled = false
                        fv.setScaleOnly(false)
                        drateNixActivity?.setPointerTrackingEnabled(false)
                        drateNixActivity?.setPointerPlaying(false)
                        fv.drawController.restoreLastPenTool()
                    } else if (fv.drawController.activeInkTool == InkTool.ERASER) {
                        fv.drawController.restoreLastPenTool()
                    } else if (ClickBacklash.accept()) {
                        val inkTool = fv.drawController.activeInkTool
                        DrawPaletteFragment.create(inkTool, fv.drawController.inkBaseWidth,
                                fv.drawController.inkColor)
                                .show(childFragmentManager, null)
                    }
                }
            }
        }
    }

    /**
     * Leaves laser-pointer mode first if it is on, then selects the eraser.
     */
    override fun onDrawToolEraserButtonClick() {
        if (isResumed) {
            flipView?.also { fv ->
                if (fv.drawController.isTrajectoryPointerEnabled) {
                    fv.drawController.isTrajectoryPointerEnabled = false
                    fv.setScaleOnly(false)
                    drateNixActivity?.setPointerTrackingEnabled(false)
                    drateNixActivity?.setPointerPlaying(false)
                }
                fv.drawController.activeInkTool = InkTool.ERASER
            }
        }
    }

    /**
     * Toggles laser-pointer mode. Turning it off also restores the last pen; turning it on holds
     * the view to scale-only and starts the activity's pointer playing and tracking.
     */
    override fun onDrawToolLaserPointerButtonClick() {
        if (isResumed) {
            flipView?.also { fv ->
                if (fv.drawController.isTrajectoryPointerEnabled) {
                    fv.drawController.isTrajectoryPointerEnabled = false
                    fv.setScaleOnly(false)
                    drateNixActivity?.setPointerTrackingEnabled(false)
                    drateNixActivity?.setPointerPlaying(false)
                    fv.drawController.restoreLastPenTool()
                } else {
                    fv.drawController.isTrajectoryPointerEnabled = true
                    fv.setScaleOnly(true)
                    drateNixActivity?.setPointerPlaying(true)
                    drateNixActivity?.setPointerTrackingEnabled(true)
                }
            }
        }
    }

    override fun onDrawToolUndoButtonClick() {
        if (isResumed) {
            flipView?.drawController?.undo()
        }
    }

    override fun onDrawToolRedoButtonClick() {
        if (isResumed) {
            flipView?.drawController?.redo()
        }
    }

    /**
     * Clearing goes through a confirmation dialog; the drawing is cleared only in
     * onClearDrawnConfirmed.
     */
    override fun onDrawToolClearButtonClick() {
        if (isResumed && ClickBacklash.accept()) {
            handleException {
                ConfirmClearDrawnDialogFragment().show(childFragmentManager, null)
            }
        }
    }

    override fun onClearDrawnConfirmed() {
        if (isResumed) {
            flipView?.drawController?.clear()
        }
    }

    /**
     * Inserts a copy of the current clip with a new id and its drawing removed, so the new card
     * keeps the content without the ink.
     */
    override fun onDrawToolAddButtonClick() {
        if (isResumed && ClickBacklash.accept()) {
            slide?.also { s ->
                s.currentClip?.also { cc ->
                    val cloned = cc.reId()
                    cloned.gadgets.drawn = null
                    addClip(cloned)
                }
            }
        }
    }

    /**
     * Applies the palette's tool, base width and colour to the draw controller.
     */
    override fun onDrawPaletteToolsSelected(inkTool: InkTool,
                                             inkSize: Float, color: Int) {
        flipView?.also { fv ->
            fv.drawController.activeInkTool = inkTool
            fv.drawController.inkBaseWidth = inkSize
            fv.drawController.inkColor = color
        }
    }

    /**
     * Pauses playback and marks text editing before the visibility update so play controls hide.
     */
    override fun onTextToolStarting() {
        pausePlayback()
        isTextEditing = true
        updatePlayControlVisibilities()
        drateNixActivity?.makeFullscreenLayoutHideNavigation()
    }

    override fun onTextToolStopped() {
        isTextEditing = false
        updatePlayControlVisibilities()
    }

    override fun onTextToolDoneButtonClicked() {
        handleException {
            backStackManager?.popBackStack()
        }
    }

    /**
     * Inserts a copy of the current clip with a new id and empty text.
     */
    override fun onTextToolAddButtonClicked() {
        slide?.currentClip?.also { cc ->
            val cloned = cc.reId()
            cloned.gadgets.text.text = ""
            addClip(cloned)
        }
    }

    override fun onRecordingToolStarted() {
        drateNixActivity?.makeFullscreenLayoutHideNavigation()
    }

    /**
     * Returning to NONE re-enables page moves, then playback is paused, controls rebuilt and the
     * current page re-announced.
     */
    override fun onRecordingToolStopped() {
        recordState = RecordingState.NONE
        pausePlayback()
        updatePlayControlVisibilities()
        updateSeekControlVisibilities()
        notifyCurrentPage()
    }

    override fun onRecordingToolPrepareRecording() {
        recordState = RecordingState.IDLE
        updatePlayControlVisibilities()
        updateSeekControlVisibilities()
    }

    /**
     * RECORDING is set first so page moves stop and controls update; player and slider are rewound
     * to the clip's in point so recording begins at the trim start.
     */
    override fun onRecordingToolRecordingStarting() {
        recordState = RecordingState.RECORDING
        slide?.currentClip?.also { cc ->
            pausePlayback()
            val inPointUs = cc.playbackRange.inPointUs
            flipView?.playController?.beginSeeking(inPointUs)
            seekSlider?.currentTimeUs = inPointUs
            flipView?.playController?.endSeeking()
        }
        updatePlayControlVisibilities()
        updateSeekControlVisibilities()
    }

    /**
     * Playback runs while recording, started only once the recorder reports it has started.
     */
    override fun onRecordingToolRecordingStarted() {
        playPlayback()
    }

    override fun onRecordingToolRecordingCompleting() {
        pausePlayback()
    }

    /**
     * Rewinds to the in point again after recording, so reviewing the result plays from the trim
     * start.
     */
    override fun onRecordingToolRecordingCompleted() {
        recordState = RecordingState.RECORDED
        slide?.currentClip?.also { cc ->
            val inPointUs = cc.playbackRange.inPointUs
            flipView?.playController?.beginSeeking(inPointUs)
            seekSlider?.currentTimeUs = inPointUs
            flipView?.playController?.endSeeking()
        }
        updatePlayControlVisibilities()
        updateSeekControlVisibilities()
    }

    override fun onRecordingToolRecordingRestored() {
        recordState = RecordingState.RECORDED
        updatePlayControlVisibilities()
        updateSeekControlVisibilities()
    }

    override fun onRecordingToolDurationSelected(durationUs: Long) {
        slide?.currentClip?.also {
            it.durationUs = durationUs
        }
    }

    override fun onRecordingToolPlayButtonClicked() {
        togglePlayback()
    }

    /**
     * Sends the current index and clip to one observer only; nothing is sent without a current
     * clip.
     */
    private fun notifyCurrentPageTo(observer: SlideObserver) {
        slide?.currentClip?.also { clip ->
            slide?.also { s ->
                observer.onCurrentClipChanged(s.currentIndex, clip)
            }
        }
    }

    private fun notifyCurrentPage() {
        slide?.currentClip?.also { clip ->
            slide?.also { s ->
                slideObservable.notifyCurrentClipChanged(s.currentIndex, clip)
            }
        }
    }

    /**
     * A MediaClip sets the slider to its duration, trim range and in point and the volume button
     * to its volume. Any other clip gets the full range at position 0 and position observers are
     * told. Example: a 10_000_000 µs non-media clip gives a 0 to 10 s range.
     */
    private fun resetSeekSlider() {
        slide?.currentClip?.also { clip ->
            val durationUs = clip.durationUs
            if (clip is MediaClip) {
                val playbackRange = clip.playbackRange
                seekSlider?.reset(durationUs, playbackRange.inPointUs, playbackRange)
                volumeButton?.setVolume(clip.volume)
            } else {
                seekSlider?.reset(durationUs, 0L, PlaybackRange(0L, durationUs))
                playbackPositionObservable.notifyPlaybackPositionChanged()
            }
            updateSeekControlVisibilities()
        }
    }

    /**
     * A media clip with no recording gets an enabled, visible slider and trim and volume buttons
     * that show only when not sharing. Otherwise the slider shows with a narration asset or any
     * recording state and is disabled only while RECORDING. In that case trim and volume show only
     * for a media clip, not RECORDING and not sharing.
     */
    private fun updateSeekControlVisibilities() {
        slide?.currentClip?.also { clip ->
            if (clip is MediaClip && recordState == RecordingState.NONE) {
                seekSlider?.isEnabled = true;
                seekSlider?.visibility = View.VISIBLE;
                if (!isScreenSharing) {
                    inPointButton?.visibility = View.VISIBLE
                    outPointButton?.visibility = View.VISIBLE
                    volumeButton?.visibility = View.VISIBLE
                } else {
                    volumeButton?.visibility = View.GONE
                    inPointButton?.visibility = View.GONE
                    outPointButton?.visibility = View.GONE
                }
            } else {
                if (clip.gadgets.hasNarrationAsset || recordState != RecordingState.NONE) {
                    seekSlider?.visibility = View.VISIBLE
                } else {
                    seekSlider?.visibility = View.GONE
                }
                seekSlider?.isEnabled = recordState != RecordingState.RECORDING
                if (clip is MediaClip &&
                        recordState != RecordingState.RECORDING &&
                        !isScreenSharing) {
                    volumeButton?.visibility = View.VISIBLE
                    inPointButton?.visibility = View.VISIBLE
                    outPointButton?.visibility = View.VISIBLE
                } else {
                    volumeButton?.visibility = View.GONE
                    inPointButton?.visibility = View.GONE
                    outPointButton?.visibility = View.GONE
                }
            }
            // The slider is held within the trim range exactly while sharing.
            seekSlider?.trimInRange = isScreenSharing
        }
    }

    /**
     * Drawing or text editing hides every play control and shows the thumbnail list. Otherwise the
     * play button shows when the slide has play contents and nothing is recording, or when the
     * state is IDLE or RECORDED. Example: RECORDED with no play contents shows the play button and
     * the above-placeholder and hides the thumbnails.
     */
    private fun updatePlayControlVisibilities() {
        if (flipView?.drawController?.isDrawEnabled == true
                || isTextEditing) {
            playButton?.visibility = View.GONE
            playButtonAbovePlaceholder?.visibility = View.GONE
            playButtonBelowPlaceholder?.visibility = View.GONE
            seekControlHost?.visibility = View.GONE
            thumbnailListViewHost?.visibility = View.VISIBLE
            return
        }

        val hasPlayContents = slide?.hasPlayContents ?: false
        seekControlHost?.visibility = View.VISIBLE
        // && binds tighter than ||, so this reads as (contents and not RECORDING) or (IDLE or
        // RECORDED).
        if ((hasPlayContents && recordState != RecordingState.RECORDING) ||
                recordState != RecordingState.NONE
                && recordState != RecordingState.RECORDING) {
            playButton?.visibility = View.VISIBLE
            playButtonBelowPlaceholder?.visibility = View.VISIBLE
        } else {
            playButton?.visibility = View.GONE
            playButtonBelowPlaceholder?.visibility = View.GONE
        }
        if (recordState == RecordingState.RECORDING
                || recordState == RecordingState.RECORDED) {
            thumbnailListViewHost?.visibility = View.GONE
            if (playButton?.visibility == View.VISIBLE) {
                playButtonAbovePlaceholder?.visibility = View.VISIBLE
            } else {
                playButtonAbovePlaceholder?.visibility = View.GONE
            }
        } else {
            thumbnailListViewHost?.visibility = View.VISIBLE
            playButtonAbovePlaceholder?.visibility = View.GONE
        }
    }

    /**
     * Hides the overlay when its fade-out ends.
     */
    private inner class OverlayFadeOutListener(val view: View) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            view.visibility = View.GONE
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }

    }

    /**
     * Shows the overlay when its fade-in ends.
     */
    private inner class OverlayFadeInListener(val view: View) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            view.visibility = View.VISIBLE
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }

    }

    /**
     * Wraps each slide event in an Action1 and hands it to notifyEach for every registered
     * SlideObserver.
     */
    private class SlideObservable : ConcurrentObservable<SlideObserver>() {
        fun notifySlideChanged() {
            notifyEach(Action1 { it.onSlideChanged() })
        }

        fun notifyClipAdded(clipIndex: Int, addedClip: Clip) {
            notifyEach(Action1 { it.onClipAdded(clipIndex, addedClip) })
        }

        fun notifyClipsAdded(clipIndex: Int, addedClips: List<Clip>) {
            notifyEach(Action1 { it.onClipsAdded(clipIndex, addedClips) })
        }

        fun notifyClipRemoved(removedClip: Clip) {
            notifyEach(Action1 { it.onClipRemoved(removedClip) })
        }

        fun notifyCurrentClipChanged(currentIndex: Int, currentClip: Clip?) {
            notifyEach(Action1 { it.onCurrentClipChanged(currentIndex, currentClip) })
        }
    }

    private class PlayStateObservable : ConcurrentObservable<PlayStateObserver>() {
        fun notifyPlayStateChanged(isPlaying: Boolean) {
            notifyEach(Action1 { it.onPlayStateChanged(isPlaying) })
        }
    }

    internal class PlaybackPositionObservable : ConcurrentObservable<PlaybackPositionObserver>() {
        fun notifyPlaybackPositionChanged() {
            notifyEach(Action1 { it.onPlaybackPositionChanged() })
        }
    }

    /**
     * Applies PlayManager's local play state to the page player, only when the player is available
     * and holds the current clip.
     */
    internal fun syncLocalPlaybackStatus() {
        flipView?.also { fv ->
            fv.playController?.also { pc ->
                if (pc.isAvailable) {
                    val clipId = pc.id
                    val currentClipId = slide?.currentClip?.id
                    if (clipId == currentClipId) {
                        if (playManager.isLocalPlaying) {
                            flipView?.playController?.play()
                        } else {
                            flipView?.playController?.pause()
                        }
                    }
                }
            }
        }
    }

    /**
     * The activity's back-end status monitor is suspended while media is being provided and
     * resumed when that completes.
     */
    override fun onMediaProvidingStarted() {
        drateNixActivity?.suspendBackEndStatusMonitor()
    }

    override fun onMediaProvidingCompleted() {
        drateNixActivity?.resumeBackEndStatusMonitor()
    }

    /**
     * Both return false, so the pager never moves to another document.
     */
    override fun flipToNextDocument(): Boolean {
        return false
    }

    override fun flipToPreviousDocument(): Boolean {
        return false
    }

    /**
     * Runs only when started, sharing and not yet attached, and needs a course id and a document
     * page tag on the current clip. It sends page index, zoom, play settings and screen size as
     * one batch, applied once, then refreshes distribution status without waiting.
     */
    private fun initScreenDistributor() {
        if (!isStarted || !isScreenSharing || screenDistributor != null) {
            return
        }

        drateNixApp?.userSession?.also { session ->
            session.note.course?.id?.also { courseId ->
                slide?.also { ss ->
                    val currentClipIndex = ss.currentIndex
                    ss.currentClip?.also { currentClip ->
                        val tag = currentClip.temporaryDocumentPageTag.get()
                                as DocumentPageTag?
                        if (tag != null) {
                            screenDistributor = session
                                    .initEditorScreenDistributor(courseId, tag.documentId)
                            screenDistributor?.onStatusChanged = { value ->
                                onDistributionStatusChanged(value)
                            }

                            val edittor = screenDistributor?.edit()
                            edittor?.setPageIndex(currentClipIndex,
                                    currentClip.playbackRange.inPointUs.toDouble() / 1E6)

                            flipView?.also { fv ->
                                fv.getCurrentPageZoom(currentClipIndex)?.also {
                                    edittor?.setZoom(currentClipIndex,
                                            it.scaleY, it.centerX, it.centerY)
                                }

                                var seekCompleted = false
                                val positionUs = seekSlider?.currentTimeUs ?: 0L
                                if (fv.playController.isAvailable &&
                                        fv.playController.id == currentClip.id) {
                                    seekCompleted = fv.playController.isCompleted
                                }
                                edittor?.setPlaySettings(playManager.isRemotePlaying, playManager.playToken,
                                        positionUs.toDouble() / 1E6, seekCompleted && !playManager.isSeeking)

                                // Screen size is sent only once laid out, clamped to at least 1 as
                                // in onLaidOut; before that onLaidOut sends it later.
                                if (fv.isLaidOut) {
                                    val w = Math.max(1, fv.width - fv.contentPadding.left
                                            - fv.contentPadding.right)
                                    val h = Math.max(1, fv.height - fv.contentPadding.top
                                            - fv.contentPadding.bottom)
                                    edittor?.setScreenSize(w.toFloat(), h.toFloat())
                                }
                            }
                            edittor?.apply()

                            onDistributionStatusChanged(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the status callback before the reference so a late status change no longer reaches
     * this fragment.
     */
    private fun detachScreenDistributor() {
        screenDistributor?.onStatusChanged = null
        screenDistributor = null
    }

    /**
     * Toggles sharing. Starting needs a non-zero course id and a slide with at least one clip, and
     * only opens the upload dialog; sharing begins in
     * onUploadScreenSharingTemporaryDocumentSucceeded.
     */
    override fun onEditorToolScreenSharingButtonClicked() {
        if (isScreenSharing) {
            stopScreenSharing()
        } else {
            val context = context
            if (ClickBacklash.accept() && context != null) {
                val courseId = context.drateNixApp.userSession
                        ?.note?.course?.id ?: return
                if (courseId == 0L) {
                    return
                }
                slide?.also { s ->
                    if (s.size <= 0) {
                        return
                    }
                    UploadScreenSharingTemporaryDocumentDialogFragment.newInstance(courseId, s)
                            .show(childFragmentManager, null)
                }
            }
        }
    }

    override fun onUploadScreenSharingTemporaryDocumentSucceeded(documentId: Long) {
        startScreenSharing(documentId)
    }

    /**
     * Tags every clip with the document id, its index, the owner's tag and LATEST, then sets the
     * flag, attaches the distributor with waiting enabled and refreshes page observers and seek
     * controls.
     */
    private fun startScreenSharing(documentId: Long) {
        drateNixApp?.userSession?.also { session ->
            val ownerUserTag = session.signedInUser.user.toTag()
            slide?.also { s ->
                s.forEachIndexed { index, clip ->
                    clip.temporaryDocumentPageTag.set(DocumentPageTag(documentId,
                            index, ownerUserTag, DocumentAttachment.LATEST))
                }
                isScreenSharing = true

                initScreenDistributor()
                onDistributionStatusChanged(true)
                notifyCurrentPage()
                updateSeekControlVisibilities()
            }
        }
    }

    /**
     * The flag is cleared first so onDistributionStatusChanged takes the not-sharing path. The
     * session's distributor is destroyed and every clip's page tag cleared.
     */
    private fun stopScreenSharing() {
        isScreenSharing = false

        detachScreenDistributor()

        drateNixApp?.userSession?.also { session ->
            session.destroyScreenDistributor()
        }
        onDistributionStatusChanged(false)
        slide?.forEach {
            it.temporaryDocumentPageTag.set(null)
        }
        notifyCurrentPage()
        updateSeekControlVisibilities()
    }

    /**
     * When not sharing, remote state is cleared, distribution counts as ready, sync counts are
     * hidden and the label shows 0. When sharing, readiness comes from the distributor status, or
     * counts as ready without one, and counts show only with receivers. Example: 5 receivers, 3
     * readied and 2 preparing show 3 of 5 and a label built with 2.
     */
    private fun onDistributionStatusChanged(enableWaiting: Boolean) {
        val tool = childFragmentManager.findFragmentById(R.id.editor_frame_tool_host)
                as? EditorToolFragment

        if (!isScreenSharing) {
            playManager.clearRemoteStatus()
            playManager.setDistributionStatus(true)

            tool?.hideScreenSharingSyncCount()
            playSyncPanel?.setCountLabel(getString(
                    R.string.waiting_for_members_format, 0))

            return
        }

        val screenDistributor = screenDistributor
        val distributionStatus = screenDistributor?.status

        if (distributionStatus != null) {
            playManager.setDistributionStatus(
                    distributionStatus.isAllReceiverReadied, enableWaiting)
        } else {
            playManager.setDistributionStatus(true)
        }
        if (distributionStatus != null &&
                distributionStatus.receiverCount > 0) {
            tool?.showScreenSharingSyncCount(distributionStatus.readiedCount,
                    distributionStatus.receiverCount)
            playSyncPanel?.setCountLabel(getString(
                    R.string.waiting_for_members_format, distributionStatus.preparingCount))
        } else {
            tool?.hideScreenSharingSyncCount()
            playSyncPanel?.setCountLabel(getString(
                    R.string.waiting_for_members_format, 0))
        }
    }

    /**
     * Pointer trajectories are forwarded to the distributor only while resumed and sharing.
     */
    @Subscribe
    fun onTrajectoryPointerEvent(ev: TrajectoryPointerEvent) {
        if (isResumed) {
            screenDistributor?.onTrajectoryPointerEvent(ev)
        }
    }

    /**
     * Only Fullscreen commands are handled, passing their behaviour, playing flag and token to
     * PlayManager; other commands are ignored.
     */
    fun notifyScreenSharingEvent(ev: ScreenSharingEvent) {
        val command = ev.command
        when (command) {
            is ScreenSharingCommands.Fullscreen -> {
                playManager.setRemoteStatus(command.behavior, command.isPlaying,
                        command.playToken)
            }
            else -> Unit
        }
    }

    /**
     * Shows the sync panel exactly while PlayManager is waiting for sync.
     */
    private fun updatePlaySyncUi() {
        if (playManager.isSyncWaiting) {
            playSyncPanel?.show()
        } else {
            playSyncPanel?.hide()
        }
    }

    /**
     * Implemented by the parent fragment or the activity to receive the current WebClip's id.
     */
    interface OnEditorToolWebButtonListener {

        fun onEditorToolWebButtonClicked(clipId: String)

    }

    companion object {

        /**
         * Matched in onRequestPermissionsResult to find the RECORD_AUDIO request.
         */
        private const val PERMISSION_REQUEST_CODE = 29

        /**
         * Keys for arguments and saved state, plus the tag that marks an open text dialog.
         */
        private val TAG_CLIP_ID = createTag(Companion, "clip_id")
        private val TAG_PLAY_MANAGER = createTag(Companion, "play_manager")
        private val TAG_IS_SCREEN_SHARING = createTag(Companion, "is_screen_sharing")
        private val TAG_EDIT_CLIP_TEXT_DIALOG = createTag(Companion, "edit_clip_text_dialog")

        private fun createArguments(clipId: String) = Bundle().also {
            it.putString(TAG_CLIP_ID, clipId)
        }

        /**
         * Puts the clip id in the arguments; onCreate uses it when there is no saved clip id.
         */
        fun newInstance(clipId: String) = EditorFrameFragment().also {
            it.arguments = createArguments(clipId)
        }

    }
}
