/*
 * Shows a shared document full screen during screen sharing, either as the presenter (distributor)
 * that sends page, playback, zoom and pointer state out, or as a receiver that follows incoming
 * Fullscreen commands. Commands enter through invokeCommand and wait in pendingCommand.
 * handlePendingCommand applies them only while the fragment is resumed: it reloads the document,
 * switches role and seeks or flips the FlipTextureView to match. The document arrives from the
 * view model into bindDocumentClips, which builds a Slide, hands the flip view a FlipViewSource
 * reading that slide, and notifies slide, play-state and position observers. PlayManager tracks
 * playback intent, and its callbacks either report to the distributor or drive the local player;
 * between onStart and onStop a status monitor feeds receiver readiness into it.
 */
package tv.dratenix.loilonote.screen_sharing

import android.animation.Animator
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.otto.Subscribe

import java.util.concurrent.ConcurrentHashMap

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.editor.ConfirmClearDrawnDialogFragment
import tv.dratenix.loilonote.editor.DrawPaletteFragment
import tv.dratenix.loilonote.editor.DrawToolFragment
import tv.dratenix.loilonote.editor.PlayStateObserver
import tv.dratenix.loilonote.editor.PlaybackPositionObserver
import tv.dratenix.loilonote.editor.SlideHost
import tv.dratenix.loilonote.editor.SlideObserver
import tv.dratenix.loilonote.editor.SlideThumbnailView
import tv.dratenix.loilonote.getBackStackManager
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.hasNoChildFragments
import tv.dratenix.loilonote.model.DocumentAnnotationLayerUpdatedEvent
import tv.dratenix.loilonote.model.DocumentExtensionLayerUpdatedEvent
import tv.dratenix.loilonote.model.SystemBarsState
import tv.dratenix.loilonote.model.SystemBarsStateEvent
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.ClipZoomAdapter
import tv.dratenix.loilonote.model.clip.ClipsZoomAdapter
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.loilonote.model.clip.MediaClip
import tv.dratenix.loilonote.model.clip.Slide
import tv.dratenix.loilonote.path_markup.PathMarkupManualToggleButton
import tv.dratenix.loilonote.session.AuthorPresentationScreenDistributor
import tv.dratenix.loilonote.session.ScreenDistributionStatus
import tv.dratenix.loilonote.session.ScreenDistributionStatusMonitor
import tv.dratenix.loilonote.session.ScreenSharingBehavior
import tv.dratenix.loilonote.session.ScreenSharingCommands
import tv.dratenix.loilonote.ui.FlipTextureView
import tv.dratenix.loilonote.ui.FlipViewSource
import tv.dratenix.loilonote.ui.PlaySyncPanel
import tv.dratenix.loilonote.ui.TrajectoryPointerEvent
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.FullScreenReceiverPageViewModel
import tv.dratenix.media.PlaybackRange
import tv.dratenix.media.SeekSlider
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.ink.InkTool
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.ui.indicator.CircleIndicator
import tv.dratenix.utils.CenterAndScale
import tv.dratenix.utils.ConcurrentObservable
import tv.dratenix.utils.Math2D

/**
 * Serves as the SlideHost for the thumbnail view and tool fragments. It also implements the
 * listener interfaces of its child tool, draw tool, palette and clear-confirm fragments, so their
 * buttons call back into this class.
 */
class FullscreenReceiverPageFragment :
        Fragment(),
        SlideHost,
        FullscreenReceiverToolFragment.InteractionListener,
        DrawToolFragment.OnDrawToolListener,
        DrawPaletteFragment.OnDrawPaletteSelectionListener,
        ConfirmClearDrawnDialogFragment.OnClearDrawnConfirmedListener {
    /**
     * Keys for the saved-state bundle and the arguments; each string comes from createTag.
     */
    companion object {
        private val TAG_IS_FIRST_TIME: String = createTag("first_time")
        private val TAG_COMMAND: String = createTag("command")
        private val TAG_DOCUMENT: String = createTag("document")
        private val TAG_PLAY_MANAGER: String = createTag("play_manager")
        private val TAG_DISTRIBUTION_STATUS: String = createTag("distribution_status")
        private val TAG_PAGE_INDEX: String = createTag("page_index")

        /**
         * Tags under which the palette and clear-confirm dialogs are shown, so dismissDrawTool can
         * find and close them again.
         */
        private val TAG_DRAW_PALETTE_DIALOG: String = createTag("draw_palette_dialog")
        private val TAG_CLEAR_DRAWN_DIALOG: String = createTag("clear_drawn_dialog")

        /**
         * Only the command goes into the arguments. onCreate reads it from here on first creation
         * and from the saved state after recreation.
         */
        fun newInstance(command: ScreenSharingCommands.Fullscreen) =
                FullscreenReceiverPageFragment().also { f ->
                    f.arguments = Bundle().also { b ->
                        b.putParcelable(TAG_COMMAND, command)
                    }
                }
    }

    /**
     * Null until bindDocumentClips runs, and null again after reloadDocument; most methods that
     * need a page return early while it is null.
     */
    override var slide: Slide? = null
    internal var flipView: FlipTextureView? = null
    /**
     * Last loaded document, kept in the saved state. onActivityCreated can bind it without
     * reloading as long as its id still equals the command's documentId.
     */
    internal var documentCache: DocumentClips? = null
    /**
     * The command currently in effect. It changes only when restored in onCreate or when
     * handlePendingCommand applies a pending one.
     */
    internal var command: ScreenSharingCommands.Fullscreen? = null
    /**
     * Newest command not yet applied. Each invokeCommand overwrites it, so if several arrive while
     * the fragment is paused, only the last is applied on resume.
     */
    private var pendingCommand: ScreenSharingCommands.Fullscreen? = null
    private var viewModel: FullScreenReceiverPageViewModel? = null
    private var overlayHost: View? = null
    private var endPresentationButton: View? = null
    private var bottomToolHost: View? = null
    private var seekControlHost: View? = null
    private var playButton: PathMarkupManualToggleButton? = null
    internal var seekSlider: SeekSlider? = null
    private var slideThumbnailView: SlideThumbnailView? = null
    private var playSyncPanel: PlaySyncPanel? = null
    /**
     * Runs while the document is loading or while the flip view reports no displayed page, and
     * stops once a page is displayed.
     */
    internal var loadingIndicator: CircleIndicator? = null

    private var screenDistributionStatusMonitor: ScreenDistributionStatusMonitor? = null
    /**
     * Stays true until the first SystemBarsStateEvent with HIDDEN arrives, and is saved across
     * recreation, so that event shows the your-turn message at most once.
     */
    private var isFirstTime: Boolean = true

    /**
     * Follows onStart and onStop. loadDistributionStatus returns at once while this is false, so
     * the status monitor is only created and loaded between those two calls.
     */
    private var isStarted: Boolean = false
    /**
     * Last status copied from the monitor. Null means no data, which onDistributionStatusChanged
     * treats as every receiver being ready.
     */
    private var distributionStatusCache: ScreenDistributionStatus? = null

    /**
     * onCreate may replace this instance with the saved one, which is why its callbacks are
     * assigned only after that restore.
     */
    internal var playManager = PlayManager()

    private var screenDistributor: AuthorPresentationScreenDistributor? = null
    /**
     * The overlay state asked for, set before any fade starts, so repeated show or hide calls
     * return early instead of restarting the same animation.
     */
    private var isVisibleTools: Boolean = true

    /**
     * These observables back the register and unregister methods of SlideHost; each notify walks
     * every registered observer.
     */
    private val slideObservable = SlideObservable()
    private val playStateObservable = PlayStateObservable()
    internal val playbackPositionObservable = PlaybackPositionObservable()

    /**
     * Both conditions must hold. The view model must report hasRunning as exactly false: a null
     * viewModel, before onActivityCreated, makes the comparison true and so yields false. A page
     * must also be displayed, as reported by the flip view's display-state listener.
     */
    val isReadied: Boolean
        get() {
            if (viewModel?.hasRunning != false) return false
            return playManager.isDisplayed
        }

    /**
     * Every play, pause and continue wrapper calls this after changing playManager, so the
     * button's checked state and the play-state observers always follow isUserPlaying.
     */
    private fun onUserPlayStateChanged() {
        playButton?.isChecked = playManager.isUserPlaying
        playStateObservable.notifyPlayStateChanged(playManager.isUserPlaying)
    }

    internal fun continuePlayback() {
        playManager.continuePlay()
        onUserPlayStateChanged()
    }

    internal fun pausePlayback() {
        playManager.pause()
        onUserPlayStateChanged()
    }

    internal fun playPlayback() {
        playManager.play()
        onUserPlayStateChanged()
    }

    /**
     * Only the presenter reports. The slider time in microseconds is sent in seconds, so 2500000
     * becomes 2.5. Completion counts only when the player is loaded with the current clip and no
     * seek is in progress, so a player still holding another page, or a drag, is never reported as
     * ended.
     */
    internal fun reportPlaybackStatus() {
        val command = this.command ?: return
        if (!command.behavior.isDistributor) return
        val seekSlider = this.seekSlider ?: return
        val currentTimeUs = seekSlider.currentTimeUs
        val flipView = this.flipView
        // The id check guards against a player that still holds the clip of a page just flipped
        // away from.
        val isCompleted = if (flipView != null && flipView.playController.isAvailable && (flipView.playController.id == slide?.currentClip?.id)) {
            flipView.playController.isCompleted
        } else {
            false
        }

        screenDistributor?.setPlaySettings(
                playManager.isRemotePlaying,
                playManager.playToken,
                currentTimeUs.toDouble() / 1000000,
                isCompleted && (!playManager.isSeeking))
    }

    /**
     * Runs from PlayManager's local-playing callback. It starts or pauses the player only when the
     * player is loaded with the current clip; otherwise nothing happens.
     */
    internal fun syncLocalPlaybackStatus() {
        flipView?.takeIf { it.playController.isAvailable && (it.playController.id == slide?.currentClip?.id) }?.also {
            if (playManager.isLocalPlaying) {
                it.playController.play()
            } else {
                it.playController.pause()
            }
        }
    }


    /**
     * Sends nothing when there is no slide or no current clip. It is used right after registration
     * so a new observer learns the current page without waiting for the next change.
     */
    private fun notifyCurrentPageTo(observer: SlideObserver) {
        slide?.currentClip?.also { currentClip ->
            slide?.currentIndex?.also { currentIndex ->
                observer.onCurrentClipChanged(currentIndex, currentClip)
            }
        }
    }

    private fun notifyCurrentPage() {
        slide?.currentClip?.also { currentClip ->
            slide?.currentIndex?.also { currentIndex ->
                slideObservable.notifyCurrentClipChanged(currentIndex, currentClip)
            }
        }
    }

    /**
     * Only the presenter may change the page, and only on a non-empty slide. The result is true
     * even when flipView is null, and the index is not range-checked here.
     */
    override fun moveTo(index: Int): Boolean {
        val isDistributor = this.command?.behavior?.isDistributor == true
        if (!isDistributor) return false
        val slide = this.slide
        if (slide == null || slide.size <= 0) return false
        flipView?.currentPageIndex = index
        return true
    }

    /**
     * A screen-sharing view holds a single document, so flipping to a neighbouring document is
     * always refused.
     */
    override fun flipToPreviousDocument(): Boolean = false
    override fun flipToNextDocument(): Boolean = false

    /**
     * Registering and then notifying immediately gives the observer the current page at once.
     */
    override fun registerSlideObserver(observer: SlideObserver) {
        slideObservable.registerObserver(observer)
        notifyCurrentPageTo(observer)
    }

    override fun unregisterSlideObserver(observer: SlideObserver) {
        slideObservable.unregisterObserver(observer)
    }

    override val isPlaying: Boolean get() = playManager.isUserPlaying
    override fun registerPlayStateObserver(observer: PlayStateObserver) {
        playStateObservable.registerObserver(observer)
    }

    override fun unregisterPlayStateObserver(observer: PlayStateObserver) {
        playStateObservable.unregisterObserver(observer)
    }

    /**
     * Falls back to 0 while the view, and with it the slider, does not exist.
     */
    override val currentTimeUs: Long get() = seekSlider?.currentTimeUs ?: 0L

    override fun registerPlaybackPositionObserver(observer: PlaybackPositionObserver) {
        playbackPositionObservable.registerObserver(observer)
    }

    override fun unregisterPlaybackPositionObserver(observer: PlaybackPositionObserver) {
        playbackPositionObservable.unregisterObserver(observer)
    }

    override val isScreenSharing: Boolean = true

    /**
     * The author's name goes to the top tool only when the command is not anonymous and the author
     * is non-empty. A new Slide replaces the old one before the flip view gets its source. After
     * that come the slider reset, the play-control visibility and the page notification, all of
     * which read the new slide.
     */
    internal fun bindDocumentClips(document: DocumentClips, pageIndex: Int, anonymous: Boolean) {
        if (!anonymous) {
            // show author
            document.firstOrNull()?.documentPageTag?.getAuthor()?.takeIf { !it.isEmpty() }?.also { author ->
                (childFragmentManager.findFragmentById(R.id.fullscreen_receiver_page_top_tool_host) as? FullscreenReceiverToolFragment)?.also { toolFragment ->
                    toolFragment.showText(author.name)
                }
            }
        }
        // The slide is reloaded before observers are told it changed, so they read the fresh
        // pages.
        slide = Slide(document, pageIndex).also { slide ->
            slide.reload()
        }
        slideObservable.notifySlideChanged()

        // The source's members read the fragment's slide property on every call, not a captured
        // copy. After reloadDocument sets slide to null, the source reports zero pages and null
        // sources.
        flipView?.also { flipView ->
            flipView.setSource(object : FlipViewSource {
                override val pageCount: Int get() = slide?.size ?: 0

                // getPageIdAt gives null for an index with no page; getPageIndexBy gives -1 when
                // there is no slide.
                override fun getPageIdAt(n: Int): String? = slide?.get(n)?.id

                override fun getPageIndexBy(id: String?): Int = slide?.indexOfId(id) ?: -1

                // Each page source wraps the shared zoomAdapter in a ClipZoomAdapter with its own
                // index, so zoom notifications and requests are keyed by page position.
                override fun getPageSourceAt(context: Context, index: Int, playController: PlayController, drawController: DrawController, annotationController: DrawController): FlipPageSource<GLSprite>? =
                        slide?.get(index)?.createFlipPageSource(
                                context,
                                playController,
                                drawController,
                                annotationController,
                                ClipZoomAdapter(index, zoomAdapter))

                override fun selectPageAt(index: Int) {
                    slide?.selectAt(index)
                }

                // There are no neighbouring documents, so no top page is offered before or after
                // this one.
                override fun getNextDocTopPageSource(context: Context, playController: PlayController, drawController: DrawController, annotationController: DrawController): FlipPageSource<GLSprite>? =
                        null

                override fun getPrevDocTopPageSource(context: Context, playController: PlayController, drawController: DrawController, annotationController: DrawController): FlipPageSource<GLSprite>? =
                        null

            })
            // The flip view opens at the slide's current index, or at 0 when slide is null.
            flipView.currentPageIndex = slide?.currentIndex ?: 0
        }
        resetSeekSlider()
        updatePlayControlVisibilities()

        notifyCurrentPage()
    }

    /**
     * The command comes from the saved state when there is one, otherwise from the arguments. The
     * callbacks are attached after the PlayManager may have been replaced, so the restored
     * instance gets them; onDestroy detaches them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        command = (savedInstanceState ?: arguments)?.getParcelable(TAG_COMMAND)
        documentCache = savedInstanceState?.getParcelable(TAG_DOCUMENT)
        savedInstanceState?.also { b ->
            isFirstTime = b.getBoolean(TAG_IS_FIRST_TIME)
        }
        savedInstanceState?.getParcelable<PlayManager>(TAG_PLAY_MANAGER)?.also { playManager = it }
        // Sync waiting shows or hides the panel, remote playing sends status to the receivers, and
        // local playing starts or pauses the player.
        playManager.onIsSyncWaitingChanged = { updatePlaySyncUi() }
        playManager.onIsRemotePlayingChanged = { reportPlaybackStatus() }
        playManager.onIsLocalPlayingChanged = { syncLocalPlaybackStatus() }
        distributionStatusCache = savedInstanceState?.getParcelable(TAG_DISTRIBUTION_STATUS)
    }

    /**
     * The page index is saved on its own; onActivityCreated uses it only when the command is a
     * presenter's.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(TAG_IS_FIRST_TIME, isFirstTime)
        outState.putParcelable(TAG_COMMAND, command)
        outState.putParcelable(TAG_DOCUMENT, documentCache)
        outState.putParcelable(TAG_PLAY_MANAGER, playManager)
        outState.putParcelable(TAG_DISTRIBUTION_STATUS, distributionStatusCache)
        outState.putInt(TAG_PAGE_INDEX, slide?.currentIndex ?: 0)
    }

    /**
     * Looks up all views, then wires the flip view, player, drawing, play button, seek slider and
     * sync panel to this fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fullscreen_receiver_page, container, false)?.also { v ->
            flipView = v.findViewById<View>(R.id.fullscreen_receiver_page_flip_view) as? FlipTextureView
            overlayHost = v.findViewById(R.id.fullscreen_receiver_page_overlay_host)
            endPresentationButton = v.findViewById(R.id.fullscreen_receiver_page_end_presentation_button)
            bottomToolHost = v.findViewById(R.id.fullscreen_receiver_page_bottom_tool_host)
            seekControlHost = v.findViewById(R.id.fullscreen_receiver_page_seek_control_host)
            seekSlider = v.findViewById<View>(R.id.fullscreen_receiver_page_seek_slider) as? SeekSlider
            playButton = v.findViewById<View>(R.id.fullscreen_receiver_page_play_pause_button) as? PathMarkupManualToggleButton
            slideThumbnailView = v.findViewById<View>(R.id.fullscreen_receiver_page_slide_thumbnail_view) as? SlideThumbnailView
            loadingIndicator = v.findViewById<View>(R.id.fullscreen_receiver_page_loading_indicator) as? CircleIndicator
            playSyncPanel = v.findViewById<View>(R.id.fullscreen_receiver_page_play_sync_panel) as? PlaySyncPanel

            // Sets disallowOutOfRangePlayback on the player before any listener is attached to it.
            flipView?.playController?.disallowOutOfRangePlayback = true
            // Each layout sends the flip view's size to the distributor. initScreenDistributor
            // covers a view that was laid out before the distributor existed.
            flipView?.onLaidOut = { view ->
                screenDistributor?.setScreenSize(view.width.toFloat(), view.height.toFloat())
            }
            // While drawing, a tap only makes the tools visible and never hides them, so the draw
            // toolbar stays reachable; otherwise a tap toggles them.
            flipView?.setOnSingleTapUpListener { view, e ->
                if (view.drawController.isDrawEnabled) {
                    showTools()
                    false
                } else {
                    toggleToolsVisibility()
                    true
                }
            }

            // playManager.isDisplayed feeds isReadied, and the parent frame is told after each
            // change so it can check readiness again.
            flipView?.setOnDisplayStateChangedListener { flipViewReference, isDisplayed ->
                playManager.isDisplayed = isDisplayed
                if (isDisplayed) {
                    loadingIndicator?.stop()
                } else {
                    loadingIndicator?.start()
                }
                (parentFragment as? ScreenReceiverFrameFragment)?.onReadyChanged()
            }
            flipView?.setOnCurrentIndexChangingListener { flipView, _ ->
                // A failure while saving the current page cancels the page change.
                !handleException {
                    flipView.feedbackCurrentPage()
                }
            }
            // Runs only while a command is set. The reported time is the clip's in point in
            // seconds, for example 1500000 µs gives 1.5, or 0 when the clip has no playback range.
            // The presenter's distributor gets the page. The edit built from the user session is
            // applied for either role whenever the session returns one.
            flipView?.setOnCurrentIndexChangedListener { flipView, currentIndex ->
                command?.also { command ->
                    resetSeekSlider()
                    updatePlayControlVisibilities()
                    notifyCurrentPage()
                    val currentTime = (slide?.currentClip?.playbackRange?.inPointUs
                            ?: 0L).toDouble() / 1000000.0
                    if (command.behavior.isDistributor) {
                        screenDistributor?.setPageIndex(flipView.currentPageIndex, currentTime)
                    }

                    ((getDrateNixApp(this@FullscreenReceiverPageFragment)
                            ?.userSession
                            ?.getAuthorPresentingSubmissionScreenDistributor(command)
                            ?.editFullscreen())
                            ?.setPageIndex(flipView.currentPageIndex, currentTime))
                            ?.apply(true)
                }
            }
            // The player's listener objects get this fragment so they can reach its player, slider
            // and position observable.
            flipView?.playController?.also { pc ->
                pc.setOnPlayerChangedListener(PlayerChangedListener(this@FullscreenReceiverPageFragment))
                pc.setOnPlaybackPositionChangedListener(PlaybackPositionListener(this@FullscreenReceiverPageFragment))
                pc.setOnPlaybackCompletedListener(PlaybackCompletedListener(this@FullscreenReceiverPageFragment))
            }
            // Changes are ignored while the fragment is not resumed, and go to the draw tool only
            // when it sits in the top tool host.
            flipView?.drawController?.setStateListener(object : DrawController.StateListener {
                override fun onDrawControllerStateChanged(controller: DrawController) {
                    if (!isResumed) return
                    (childFragmentManager.findFragmentById(R.id.fullscreen_receiver_page_top_tool_host) as? DrawToolFragment)?.also { drawToolFragment ->
                        drawToolFragment.applyState(controller)
                    }
                }
            })
            // Only the presenter can press play or pause. If the current clip has played to its
            // end, it is first rewound to its in point, so play starts again from there.
            playButton?.setOnClickListener { _ ->
                val command = command ?: return@setOnClickListener
                if (!command.behavior.isDistributor) return@setOnClickListener
                if (playManager.isUserPlaying) {
                    pausePlayback()
                } else {
                    // playSlide
                    flipView?.also { flipView ->
                        // check play completed
                        if (flipView.playController.isAvailable && (flipView.playController.id == slide?.currentClip?.id) && flipView.playController.isCompleted) {
                            // The player and the slider are moved to the in point together, inside
                            // one begin and end seeking pair.
                            flipView.playController.beginSeeking(flipView.playController.playbackRange.inPointUs)
                            seekSlider?.setCurrentTimeUs(flipView.playController.playbackRange.inPointUs)
                            flipView.playController.endSeeking()
                        }
                    }
                    playPlayback()
                }
            }
            // Begin and seek do nothing for a receiver, and onSeek also needs playManager to be
            // seeking, so a drag counts only once a presenter has begun it. onEndSeeking has no
            // role check.
            seekSlider?.setOnSeekSliderChangeListener(object : SeekSlider.OnSeekSliderChangeListener {
                override fun onBeginSeeking(seekSlider: SeekSlider) {
                    flipView?.playController?.also { playController ->
                        if (command?.behavior?.isDistributor != true) return
                        playManager.beginSeeking()
                        playController.beginSeeking(seekSlider.currentTimeUs)
                    }
                }

                override fun onSeek(seekSlider: SeekSlider) {
                    flipView?.playController?.also { playController ->
                        if (command?.behavior?.isDistributor != true) return
                        if (!playManager.isSeeking) return
                        // Each drag step moves the player, tells the position observers and
                        // reports the new time to receivers.
                        playController.seekTo(seekSlider.currentTimeUs)
                        playbackPositionObservable.notifyPlaybackPositionChanged()
                        reportPlaybackStatus()
                    }
                }

                override fun onEndSeeking(seekSlider: SeekSlider) {
                    flipView?.playController?.also { playController ->
                        playController.endSeeking()
                        playManager.endSeeking()
                        onUserPlayStateChanged()
                    }
                }
            })
            // The do-not-wait button in the sync panel is handed to playManager.doNotWait.
            playSyncPanel?.onDoNotWaitButtonClicked = {
                playManager.doNotWait()
            }
            // Works only while resumed. It builds a session edit that sets author presentation to
            // false and applies it.
            endPresentationButton?.setOnClickListener { _ ->
                if (!isResumed) return@setOnClickListener
                command?.also { command ->
                    ((getDrateNixApp(this)
                            ?.userSession
                            ?.getAuthorPresentingSubmissionScreenDistributor(command)
                            ?.editFullscreen()
                            ?.setAuthorPresentation(false))
                            ?.apply())
                }
            }
            // The thumbnail view gets this fragment as its host here and loses it in
            // onDestroyView.
            slideThumbnailView?.slideHost = this
        }
    }

    /**
     * The progress observer ignores every value. A result is bound only when it carries a document
     * and its id equals the current command's documentId, so a load finished for an earlier
     * command is dropped.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this)[FullScreenReceiverPageViewModel::class.java]
        viewModel?.progress?.observe(this, Observer<Progress> { it ?: return@Observer })
        viewModel?.result?.observe(this, Observer<Result<DocumentClips>> { result ->
            handleException {
                val document = result?.value ?: return@handleException
                val command = command ?: return@handleException
                if (command.documentId != document.id) return@handleException
                documentCache = document
                bindDocumentClips(document, command.pageIndex, command.anonymous)
            }
        })
        // The top tool is added only when there are no child fragments yet; after recreation the
        // existing child fragments are kept.
        if (hasNoChildFragments()) {
            childFragmentManager.beginTransaction()
                    .add(R.id.fullscreen_receiver_page_top_tool_host, FullscreenReceiverToolFragment())
                    .commit()
        }
        // A cached document whose id matches the command is bound without a new load. A cached
        // document that does not match is discarded.
        documentCache?.also { document ->
            command?.also { command ->
                if (command.documentId == document.id) {
                    if (command.behavior.isDistributor) {
                        // A presenter returns to the page it saved; with no saved state it falls
                        // back to the command's page. A receiver always follows the command's
                        // page.
                        val pageIndex = savedInstanceState?.getInt(TAG_PAGE_INDEX) ?: command.pageIndex
                        bindDocumentClips(document, pageIndex, command.anonymous)
                    } else {
                        bindDocumentClips(document, command.pageIndex, command.anonymous)
                    }
                } else {
                    documentCache = null
                }
            }
        }
        // The document is requested only when nothing was bound from the cache.
        if (slide == null) {
            loadingIndicator?.start()
            viewModel?.load(command)
        }
    }

    /**
     * Views are new after each onCreateView, so the aspect ratio and the role's controls are
     * applied again here.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        command?.also { command ->
            applyScreenSize(command)

            if (command.behavior.isDistributor) {
                makePresenter()
            } else {
                makeReceiver()
            }
        }
        updatePlaySyncUi()
    }

    /**
     * Bus registration and the status monitor stay active only between onStart and onStop. The
     * Fullscreen command is passed where a Start command is expected.
     */
    override fun onStart() {
        super.onStart()

        isStarted = true
        getDrateNixApp(this)?.busRegister(this)
        command?.also(::loadDistributionStatus)
    }

    /**
     * A command that arrived while paused is applied here.
     */
    override fun onResume() {
        super.onResume()
        handlePendingCommand()
    }

    /**
     * Saves the current page on pause; failures are handled by handleException.
     */
    override fun onPause() {
        super.onPause()

        handleException {
            flipView?.feedbackCurrentPage()
        }
    }

    override fun onStop() {
        super.onStop()

        isStarted = false
        unloadDistributionStatus()
        getDrateNixApp(this)?.busUnregister(this)
    }

    /**
     * Cancels the distributor, recycles the flip view and detaches the thumbnail view from this
     * host.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        destroyScreenDistributor()
        flipView?.recycle()
        slideThumbnailView?.slideHost = null
    }

    /**
     * Detaching the callbacks leaves the PlayManager with no lambdas that reach this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        playManager.onIsSyncWaitingChanged = null
        playManager.onIsRemotePlayingChanged = null
        playManager.onIsLocalPlayingChanged = null
    }

    private fun updatePlaySyncUi() {
        if (playManager.isSyncWaiting) {
            playSyncPanel?.show()
        } else {
            playSyncPanel?.hide()
        }
    }

    /**
     * The source is cleared before slide becomes null, and observers and the author label are
     * reset, before a new load for the current command starts.
     */
    private fun reloadDocument() {
        flipView?.setSource(null)
        slide = null
        documentCache = null
        slideObservable.notifySlideChanged()
        (childFragmentManager.findFragmentById(R.id.fullscreen_receiver_page_top_tool_host) as? FullscreenReceiverToolFragment)?.hideText()
        viewModel?.load(command)
    }

    /**
     * The presenter passes NaN instead of a size because it has no remote screen to match. A
     * receiver matches the presenter's screen width and height from the command.
     */
    private fun applyScreenSize(command: ScreenSharingCommands.Fullscreen) {
        if (command.behavior.isDistributor) {
            flipView?.keepScreenAspectRatio(Float.NaN, Float.NaN)
        } else {
            flipView?.keepScreenAspectRatio(command.screenWidth, command.screenHeight)
        }
    }

    private fun showYourTurnToPresentMessage() {
        context?.also { context ->
            getDrateNixActivity(this)?.also { activity ->
                val message = context.getString(R.string.your_turn_to_present)
                activity.showSlideUpThroughMessage(message)
            }
        }
    }

    private fun showYourTurnIsOverMessage() {
        context?.also { context ->
            getDrateNixActivity(this)?.also { activity ->
                val message = context.getString(R.string.your_turn_is_over)
                activity.showSlideUpThroughMessage(message)
            }
        }
    }

    /**
     * Does nothing unless resumed; onResume calls it again. It applies the command in this order:
     * document reload, role switch or distributor check, remote play status, page and time sync,
     * readiness notice and status monitor. Reloading comes first so the later steps act on the new
     * command.
     */
    private fun handlePendingCommand() {
        if (!isResumed) return
        pendingCommand?.also { pendingCommand ->
            this.pendingCommand = null
            val old = command
            command = pendingCommand
            applyScreenSize(pendingCommand)

            // A reload is needed for the first command and for every change of document.
            val isDirtyEveryone: Boolean =
                    (old == null) || (old.documentId != pendingCommand.documentId)
            if (isDirtyEveryone) {
                reloadDocument()
            }

            val isDirtyBehavior = (old == null) ||
                    (old.behavior.isDistributor != pendingCommand.behavior.isDistributor)
            if (isDirtyBehavior) {
                if (pendingCommand.behavior.isDistributor) {
                    makePresenter()
                    showYourTurnToPresentMessage()
                } else {
                    // The drawing is saved before the draw tool is dismissed by makeReceiver.
                    handleException { flipView?.feedbackCurrentPage() }
                    makeReceiver()
                    showYourTurnIsOverMessage()
                }
            } else if (pendingCommand.behavior.isDistributor) {
                // Only a presenter that stays presenter is checked. A distributor that no longer
                // accepts the command is rebuilt; a null distributor is left alone.
                if (screenDistributor?.acceptable(pendingCommand) == false) {
                    resetScreenDistributor()
                }
            }

            // playManager gets the command's behavior, play flag and play token.
            playManager.setRemoteStatus(pendingCommand.behavior,
                                        pendingCommand.isPlaying,
                                        pendingCommand.playToken)

            // A presenter keeps its own page and playback unless it has just become the presenter.
            if (slide != null && (isDirtyBehavior || !pendingCommand.behavior.isDistributor)) {
                flipView?.also { flipView ->
                    if (flipView.currentPageIndex != pendingCommand.pageIndex) {
                        // The flip is animated as a next-page move only when going to a later page
                        // while something is playing or has just completed. Going from page 2 to 3
                        // while playing gives true; going from page 3 to 2 gives false.
                        val isFlipToNextPage = (flipView.currentPageIndex < pendingCommand.pageIndex) && (pendingCommand.isPlaying || flipView.playController.isPlaying || flipView.playController.isCompleted)
                        flipView.setCurrentPageIndex(pendingCommand.pageIndex, isFlipToNextPage)
                    } else if (pendingCommand.isPlaying) {
                        if (!playManager.isUserPlaying || old == null || (old.documentId != pendingCommand.documentId) || (old.pageIndex != pendingCommand.pageIndex) || !Math2D.isAlmostZero(old.currentTime - pendingCommand.currentTime)) {
                            pausePlayback()
                            // Seconds are turned into whole microseconds, so 12.345 becomes
                            // 12345000.
                            val currentTimeUs = Math.round(pendingCommand.currentTime * 1000000.0)
                            flipView.playController.beginSeeking(currentTimeUs)
                            seekSlider?.setCurrentTimeUs(currentTimeUs)
                            flipView.playController.endSeeking()
                            playPlayback()
                        }
                    } else if (!playManager.isUserPlaying || !pendingCommand.isPlayEnded) {
                        pausePlayback()
                        val currentTimeUs = Math.round(pendingCommand.currentTime * 1000000.0)
                        flipView.playController.beginSeeking(currentTimeUs)
                        seekSlider?.setCurrentTimeUs(currentTimeUs)
                        flipView.playController.endSeeking()
                        // reportPlaybackStatus only sends anything when the new command is a
                        // presenter's.
                        reportPlaybackStatus()
                    }
                    // For a receiver, this tells the observers of the command's page to fetch the
                    // zoom from the new command.
                    zoomAdapter.requestZoom()
                }
            }
            // A different screenSharingId, including the first command, makes the parent frame
            // check readiness again.
            if (old?.screenSharingId != pendingCommand.screenSharingId) {
                (parentFragment as? ScreenReceiverFrameFragment)?.onReadyChanged()
            }
            loadDistributionStatus(pendingCommand)
        }
    }

    /**
     * The presenter sends its zoom out; a receiver takes its zoom from the command. Observers are
     * grouped by page position.
     */
    private val zoomAdapter = object : ClipsZoomAdapter {
        private val listeners = ConcurrentHashMap<Int, ConcurrentObservable<FlipPageSource.ZoomRequestObserver>>()

        // Only the presenter's page sources report zoom changes through notifyZoom.
        override fun isSubscribed(): Boolean
            = command?.behavior?.isDistributor ?: false

        // Only scaleY is sent. getRequestedZoom rebuilds zoom with the same scale on both axes.
        override fun notifyZoom(position: Int, zoom: CenterAndScale) {
            val command = command ?: return
            if (!command.behavior.isDistributor) return
            screenDistributor?.setZoom(position, zoom.scaleY, zoom.centerX, zoom.centerY)
        }

        // Only observers registered for the command's page are notified.
        override fun requestZoom() {
            val command = command ?: return
            if (command.behavior.isDistributor) return
            listeners[command.pageIndex]?.notifyEach { it.onZoomRequested() }
        }

        // Only the page the command points at gets a zoom, built from the command's center and its
        // single scale.
        override fun getRequestedZoom(position: Int): CenterAndScale? {
            val command = command ?: return null
            if (command.behavior.isDistributor) return null
            if (command.pageIndex != position) return null
            return CenterAndScale(command.centerX, command.centerY, command.scale, command.scale)
        }

        // If another thread stores an observable for the same position first, putIfAbsent returns
        // it and that one is used, so no observer is lost. Observables are never removed from the
        // map.
        override fun registerZoomRequestObserver(position: Int, observer: FlipPageSource.ZoomRequestObserver) {
            var l = listeners[position]
            if (l == null) {
                l = ConcurrentObservable()
                val prev = listeners.putIfAbsent(position, l)
                if (prev != null) {
                    l = prev
                }
            }
            l.registerObserver(observer)
        }

        override fun unregisterZoomRequestObserver(position: Int, observer: FlipPageSource.ZoomRequestObserver) {
            listeners[position]?.unregisterObserver(observer)
        }
    }

    private fun destroyScreenDistributor() {
        screenDistributor?.cancel()
        screenDistributor = null
    }

    /**
     * Any previous distributor is cancelled first. The screen size is sent at once when the flip
     * view is already laid out; later layouts reach the distributor through onLaidOut.
     */
    private fun initScreenDistributor() {
        destroyScreenDistributor()

        command?.also { command ->
            screenDistributor = getDrateNixApp(this)?.userSession?.createAuthorPresentationScreenDistributor(command)
            flipView?.also { flipView ->
                if (flipView.isLaidOut) {
                    screenDistributor?.setScreenSize(flipView.width.toFloat(), flipView.height.toFloat())
                }
            }
        }
    }

    /**
     * Rebuilds the distributor only when one exists.
     */
    private fun resetScreenDistributor() {
        if (screenDistributor != null) {
            initScreenDistributor()
        }
    }

    /**
     * Closes both dialogs even if state has been saved. The draw tool is popped from the back
     * stack only when it occupies the top tool host, which brings back the receiver tool.
     */
    private fun dismissDrawTool() {
        (childFragmentManager.findFragmentByTag(TAG_CLEAR_DRAWN_DIALOG) as? ConfirmClearDrawnDialogFragment)?.dismissAllowingStateLoss()
        (childFragmentManager.findFragmentByTag(TAG_DRAW_PALETTE_DIALOG) as? DrawPaletteFragment)?.dismissAllowingStateLoss()
        if (childFragmentManager.findFragmentById(R.id.fullscreen_receiver_page_top_tool_host) is DrawToolFragment) {
            getBackStackManager(this)?.popBackStack()
        }
    }

    /**
     * A receiver has no bottom tool, no edit tools and no distributor. The end-presentation button
     * is shown only for AS_OBSERVER_IN_FULLSCREEN.
     */
    private fun makeReceiver() {
        bottomToolHost?.visibility = View.GONE
        dismissDrawTool()
        (childFragmentManager.findFragmentById(R.id.fullscreen_receiver_page_top_tool_host) as? FullscreenReceiverToolFragment)?.hideEditTools()

        destroyScreenDistributor()

        if (command?.behavior == ScreenSharingBehavior.AS_OBSERVER_IN_FULLSCREEN) {
            endPresentationButton?.visibility = View.VISIBLE
        } else {
            endPresentationButton?.visibility = View.GONE
        }
    }

    /**
     * The distributor is rebuilt each time this runs, replacing any previous one.
     */
    private fun makePresenter() {
        bottomToolHost?.visibility = View.VISIBLE
        (childFragmentManager.findFragmentById(R.id.fullscreen_receiver_page_top_tool_host) as? FullscreenReceiverToolFragment)?.showEditTools()

        initScreenDistributor()
    }

    /**
     * Stores the command and applies it at once if resumed; otherwise onResume applies it.
     */
    fun invokeCommand(command: ScreenSharingCommands.Fullscreen) {
        pendingCommand = command
        handlePendingCommand()
    }

    /**
     * The overlay becomes visible when the fade-in starts, so it can be seen while its alpha
     * rises.
     */
    private fun showTools() {
        if (isVisibleTools) return
        isVisibleTools = true
        overlayHost?.animate()?.alpha(1f)?.setInterpolator(FastOutSlowInInterpolator())?.setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
                overlayHost?.visibility = View.VISIBLE
            }
        })
    }

    /**
     * The overlay becomes invisible only when the fade-out ends, so it stays on screen while
     * fading.
     */
    private fun hideTools() {
        if (!isVisibleTools) return
        isVisibleTools = false
        overlayHost?.animate()?.alpha(0f)?.setInterpolator(FastOutSlowInInterpolator())?.setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                overlayHost?.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
    }

    private fun toggleToolsVisibility() {
        if (isVisibleTools) {
            hideTools()
        } else {
            showTools()
        }
    }

    /**
     * Nothing happens without a slide or a current clip. A clip that is not a media clip gets the
     * range 0 to its duration, starts at 0, and shows the slider only if it has a narration asset.
     * A media clip starts at its in point; for example, a range of 2s to 8s puts the slider at
     * 2000000.
     */
    private fun resetSeekSlider() {
        (slide ?: return).currentClip?.also { clip ->
            val durationUs = clip.durationUs
            val mediaClip = clip as? MediaClip
            if (mediaClip == null) {
                seekSlider?.reset(durationUs, 0L, PlaybackRange(0, durationUs))
                playbackPositionObservable.notifyPlaybackPositionChanged()
                if (clip.gadgets.hasNarrationAsset) {
                    seekSlider?.isEnabled = true
                    seekSlider?.visibility = View.VISIBLE
                } else {
                    seekSlider?.isEnabled = false
                    seekSlider?.visibility = View.GONE
                }
            } else {
                val playbackRange = mediaClip.playbackRange
                seekSlider?.reset(durationUs, playbackRange.inPointUs, playbackRange)
                playbackPositionObservable.notifyPlaybackPositionChanged()
                seekSlider?.isEnabled = true
                seekSlider?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Draw mode hides both play and seek controls. Otherwise the seek host is shown, and the play
     * button appears only when the slide has play contents.
     */
    private fun updatePlayControlVisibilities() {
        val isDrawMode = flipView?.drawController?.isDrawEnabled ?: false
        if (isDrawMode) {
            playButton?.visibility = View.GONE
            seekControlHost?.visibility = View.GONE
        } else {
            seekControlHost?.visibility = View.VISIBLE
            if (slide?.hasPlayContents ?: false) {
                playButton?.visibility = View.VISIBLE
            } else {
                playButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Runs when the top tool fragment starts. It brings the tool up to date: edit tools for the
     * presenter only, and the author text unless the command is anonymous. Every path ends with
     * onDistributionStatusChanged so the receiver count shows again.
     */
    override fun onFullscreenReceiverToolStarted() {
        (childFragmentManager.findFragmentById(R.id.fullscreen_receiver_page_top_tool_host) as? FullscreenReceiverToolFragment)?.also { tool ->
            val command = this.command ?: let {
                tool.hideText()
                tool.hideEditTools()
                onDistributionStatusChanged()
                return
            }
            if (command.behavior.isDistributor) {
                tool.showEditTools()
            } else {
                tool.hideEditTools()
            }
            if (command.anonymous) {
                tool.hideText()
                onDistributionStatusChanged()
                return
            }
            // show author
            val slide = this.slide ?: let {
                tool.hideText()
                onDistributionStatusChanged()
                return
            }
            slide.firstOrNull()?.documentPageTag?.getAuthor()?.takeIf { !it.isEmpty() }?.also { author ->
                tool.showText(author.name)
            } ?: kotlin.run {
                tool.hideText()
            }
            onDistributionStatusChanged()
        }
    }

    /**
     * Only the presenter can open the draw tool. It replaces the receiver tool in the top host on
     * a new back-stack entry, so popping that entry brings the receiver tool back.
     */
    override fun onFullscreenReceiverToolDrawButtonClicked() {
        handleException {
            val command = this.command ?: return@handleException
            if (!command.behavior.isDistributor) return@handleException
            val backStackName = getBackStackManager(this)?.nextBackStack() ?: return@handleException
            childFragmentManager.beginTransaction()
                    .replace(R.id.fullscreen_receiver_page_top_tool_host, DrawToolFragment.newInstance(false, false))
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(backStackName)
                    .commit()
        }
    }

    /**
     * Playback is paused and quick scale turned off before drawing is enabled. If the laser
     * pointer was left on, scale-only mode and pointer tracking come back too.
     */
    override fun onDrawToolStarted() {
        pausePlayback()

        flipView?.also { flipView ->
            flipView.disableQuickScale(true)
            flipView.drawController.isDrawEnabled = true

            if (flipView.drawController.isTrajectoryPointerEnabled) {
                flipView.setScaleOnly(true)
                getDrateNixActivity(this)?.isPointerTrackingEnabled = true
            }
            (childFragmentManager.findFragmentById(R.id.fullscreen_receiver_page_top_tool_host) as? DrawToolFragment)?.also { toolFragment ->
                toolFragment.applyState(flipView.drawController)
            }
        }

        updatePlayControlVisibilities()

        showTools()
    }

    /**
     * Undoes the draw-mode settings and saves the drawing with feedbackCurrentPage, which is not
     * wrapped in handleException here.
     */
    override fun onDrawToolStopped() {
        getDrateNixActivity(this)?.isPointerTrackingEnabled = false

        flipView?.also { flipView ->
            flipView.setScaleOnly(false)
            flipView.disableQuickScale(false)
            flipView.drawController.isDrawEnabled = false
            flipView.feedbackCurrentPage()
        }

        updatePlayControlVisibilities()
    }

    /**
     * ClickBacklash.accept filters repeated taps before the draw tool is dismissed.
     */
    override fun onDrawToolDoneButtonClick() {
        if (isResumed && ClickBacklash.accept()) {
            handleException {
                dismissDrawTool()
            }
        }
    }

    /**
     * Presenter only. Turning the pointer off also ends scale-only mode and tracking, and goes
     * back to the last pen; turning it on does the reverse.
     */
    override fun onDrawToolLaserPointerButtonClick() {
        if (!isResumed) return
        command?.also { command ->
            if (!command.behavior.isDistributor) return
            flipView?.also { flipView ->
                if (flipView.drawController.isTrajectoryPointerEnabled) {
                    flipView.drawController.isTrajectoryPointerEnabled = false
                    flipView.setScaleOnly(false)
                    getDrateNixActivity(this)?.isPointerTrackingEnabled = false
                    flipView.drawController.restoreLastPenTool()
                } else {
                    flipView.drawController.isTrajectoryPointerEnabled = true
                    flipView.setScaleOnly(true)
                    getDrateNixActivity(this)?.isPointerTrackingEnabled = true
                }
            }
        }
    }

    /**
     * Presenter only. From pointer mode, or from the eraser, it returns to the last pen.
     * Otherwise, if ClickBacklash accepts the tap, it opens the palette with the current tool,
     * width and color.
     */
    override fun onDrawToolPenToolButtonClick(anchor: Rect) {
        if (!isResumed) return
        handleException {
            command?.also { command ->
                if (!command.behavior.isDistributor) return@handleException
                flipView?.also { flipView ->
                    if (flipView.drawController.isTrajectoryPointerEnabled) {
                        flipView.drawController.isTrajectoryPointerEnabled = false
                        flipView.setScaleOnly(false)
                        getDrateNixActivity(this)?.isPointerTrackingEnabled = false
                        flipView.drawController.restoreLastPenTool()
                    } else if (flipView.drawController.activeInkTool == InkTool.ERASER) {
                        flipView.drawController.restoreLastPenTool()
                    } else if (ClickBacklash.accept()) {
                        DrawPaletteFragment.create(flipView.drawController.activeInkTool, flipView.drawController.inkBaseWidth, flipView.drawController.inkColor).show(childFragmentManager, TAG_DRAW_PALETTE_DIALOG)
                    }
                }
            }
        }
    }

    /**
     * The add button does nothing in this view.
     */
    override fun onDrawToolAddButtonClick() {

    }

    /**
     * Undo and redo work only while resumed and only for the presenter.
     */
    override fun onDrawToolUndoButtonClick() {
        if (!isResumed) return
        command?.also { command ->
            if (!command.behavior.isDistributor) return
            flipView?.drawController?.undo()
        }
    }

    override fun onDrawToolRedoButtonClick() {
        if (!isResumed) return
        command?.also { command ->
            if (!command.behavior.isDistributor) return
            flipView?.drawController?.redo()
        }
    }

    /**
     * The send-back button does nothing in this view.
     */
    override fun onDrawToolSendBackButtonClick() {

    }

    /**
     * The pointer mode is left before the eraser is chosen, so scale-only mode and tracking end
     * with it.
     */
    override fun onDrawToolEraserButtonClick() {
        if (!isResumed) return
        command?.also { command ->
            if (!command.behavior.isDistributor) return
            flipView?.also { flipView ->
                if (flipView.drawController.isTrajectoryPointerEnabled) {
                    flipView.drawController.isTrajectoryPointerEnabled = false
                    flipView.setScaleOnly(false)
                    getDrateNixActivity(this)?.isPointerTrackingEnabled = false
                }
                flipView.drawController.setActiveInkTool(InkTool.ERASER)
            }
        }
    }

    /**
     * Clearing needs confirmation. onClearDrawnConfirmed checks the role again, since the role can
     * change while the dialog is open.
     */
    override fun onDrawToolClearButtonClick() {
        if (!isResumed) return
        handleException {
            command?.also { command ->
                if (!command.behavior.isDistributor) return@handleException
                if (!ClickBacklash.accept()) return@handleException
                ConfirmClearDrawnDialogFragment().show(childFragmentManager, TAG_CLEAR_DRAWN_DIALOG)
            }
        }
    }

    override fun onClearDrawnConfirmed() {
        if (!isResumed) return
        command?.also { command ->
            if (!command.behavior.isDistributor) return
            flipView?.drawController?.clear()
        }
    }

    /**
     * The palette's choice is applied with no role check; only the presenter can open the palette.
     */
    override fun onDrawPaletteToolsSelected(tool: InkTool, baseWidth: Float, color: Int) {
        if (!isResumed) return
        flipView?.drawController?.setActiveInkTool(tool)
        flipView?.drawController?.setInkBaseWidth(baseWidth)
        flipView?.drawController?.setInkColor(color)
    }

    /**
     * Called by the event bus while the fragment is started. The first HIDDEN event shows the
     * your-turn message to a presenter, and isFirstTime is cleared on that event whatever the
     * role.
     */
    @Subscribe
    fun onSystemBarsStateEvent(event: SystemBarsStateEvent) {
        if (event.state == SystemBarsState.HIDDEN) {
            val command = this.command
            if (command?.behavior?.isDistributor == true) {
                if (isFirstTime) {
                    showYourTurnToPresentMessage()
                }
            }
            isFirstTime = false
        }
    }

    /**
     * Only the presenter forwards pointer trajectories to its distributor.
     */
    @Subscribe
    fun onTrajectoryPointerEvent(event: TrajectoryPointerEvent) {
        if (!isResumed) return
        command?.also { command ->
            if (!command.behavior.isDistributor) return
            screenDistributor?.onTrajectoryPointerEvent(event)
        }
    }

    /**
     * The check and refresh run inside runOnUi. Only an event for this command's course and
     * document refreshes a page, and then only the page at the event's index.
     */
    @Subscribe
    fun onDocumentExtensionLayerUpdatedEvent(event: DocumentExtensionLayerUpdatedEvent) {
        runOnUi {
            command?.also { command ->
                if (command.courseId != event.courseId) return@runOnUi
                if (command.documentId != event.documentId) return@runOnUi
                slide?.also { slide ->
                    slide.get(event.pageIndex)?.refresh()
                }
            }
        }
    }

    /**
     * Handled the same way as extension-layer updates, for annotation-layer events.
     */
    @Subscribe
    fun onDocumentAnnotationLayerUpdatedEvent(event: DocumentAnnotationLayerUpdatedEvent) {
        runOnUi {
            command?.also { command ->
                if (command.courseId != event.courseId) return@runOnUi
                if (command.documentId != event.documentId) return@runOnUi
                slide?.also { slide ->
                    slide.get(event.pageIndex)?.refresh()
                }
            }
        }
    }

    /**
     * Clearing the cache before recomputing makes playManager treat everyone as ready and hides
     * the count.
     */
    private fun unloadDistributionStatus() {
        screenDistributionStatusMonitor?.onStatusChanged = null
        screenDistributionStatusMonitor?.unload()
        screenDistributionStatusMonitor = null
        distributionStatusCache = null
        onDistributionStatusChanged()
    }

    /**
     * Does nothing before onStart. For the presenter, the monitor is created once and loaded again
     * with the course and sharing id on each call. A receiver unloads it instead.
     */
    private fun loadDistributionStatus(command: ScreenSharingCommands.Start) {
        if (!isStarted) return
        if (command.behavior.isDistributor) {
            if (screenDistributionStatusMonitor == null) {
                screenDistributionStatusMonitor = getDrateNixApp(this)?.userSession?.createScreenDistributionStatusMonitor()
                // Each status change copies the monitor's status into the cache before updating
                // playManager and the UI.
                screenDistributionStatusMonitor?.onStatusChanged = { makeWaitable ->
                    distributionStatusCache = screenDistributionStatusMonitor?.status
                    onDistributionStatusChanged(makeWaitable)
                }
            }
            screenDistributionStatusMonitor?.load(command.courseId, command.screenSharingId)
        } else {
            unloadDistributionStatus()
            return
        }
        onDistributionStatusChanged()
    }

    /**
     * With no cached status, every receiver counts as ready. With receivers, the tool shows ready
     * and total counts and the panel shows how many are preparing; for example 5 receivers with 3
     * ready and 2 preparing show 3 of 5, and the label uses 2. With zero receivers, everyone is
     * forced ready and the count is hidden.
     */
    private fun onDistributionStatusChanged(makeWaitable: Boolean = false) {
        val tool = childFragmentManager.findFragmentById(R.id.fullscreen_receiver_page_top_tool_host) as? FullscreenReceiverToolFragment
        distributionStatusCache?.also { distributionStatus ->
            playManager.setDistributionStatus(distributionStatus.isAllReceiverReadied, makeWaitable)
        } ?: kotlin.run {
            playManager.setDistributionStatus(true)
        }
        if ((distributionStatusCache?.receiverCount ?: 0) > 0) {
            distributionStatusCache?.also { distributionStatus ->
                tool?.showCount(distributionStatus.readiedCount, distributionStatus.receiverCount)
                playSyncPanel?.countLabel = getString(R.string.waiting_for_members_format, distributionStatus.preparingCount)
            }
        } else {
            playManager.setDistributionStatus(true)
            tool?.hideCount()
        }
    }

    private class SlideObservable : ConcurrentObservable<SlideObserver>() {
        fun notifySlideChanged() {
            notifyEach { it.onSlideChanged() }
        }

        fun notifyCurrentClipChanged(index: Int, currentClip: Clip?) {
            notifyEach { it.onCurrentClipChanged(index, currentClip) }
        }
    }

    private class PlayStateObservable : ConcurrentObservable<PlayStateObserver>() {
        fun notifyPlayStateChanged(isPlaying: Boolean) {
            notifyEach { it.onPlayStateChanged(isPlaying) }
        }
    }

    /**
     * This class is internal rather than private, like its field, so code outside this class can
     * notify position observers.
     */
    internal class PlaybackPositionObservable : ConcurrentObservable<PlaybackPositionObserver>() {
        fun notifyPlaybackPositionChanged() {
            notifyEach { it.onPlaybackPositionChanged() }
        }
    }
}
