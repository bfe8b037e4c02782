/*
 * Shows one submitted document as flippable pages in a texture view and lets the viewer step
 * across pages and into the neighbouring submissions. Three fragment-scoped view models hold the
 * current, previous and next documents, so a flip across a document boundary can reuse clips that
 * are already loaded. Loaded clips are wrapped in a Slide that feeds the flip view through a
 * FlipViewSource, and each page change reaches the slide observers, the seek slider, the move
 * buttons and the host's screen distributor. Playback state lives in the current view model's play
 * manager: user actions go through it and then to play-state observers, and its change callbacks
 * are set in onCreate and cleared in onDestroy. Child tool fragments in the top tool host call
 * back through the listener interfaces; bus events are received only between onStart and onStop
 * and are handled on the UI thread.
 */
package tv.dratenix.loilonote.document

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.squareup.otto.Subscribe
import java.util.ArrayList
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.backStackManager
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.hasNoChildFragments
import tv.dratenix.loilonote.drateNixActivity
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.editor.ConfirmClearDrawnDialogFragment
import tv.dratenix.loilonote.editor.DrawPaletteFragment
import tv.dratenix.loilonote.editor.DrawToolFragment
import tv.dratenix.loilonote.editor.PlayStateObserver
import tv.dratenix.loilonote.editor.PlaybackPositionObserver
import tv.dratenix.loilonote.editor.SlideHost
import tv.dratenix.loilonote.editor.SlideObserver
import tv.dratenix.loilonote.editor.SlideThumbnailView
import tv.dratenix.loilonote.model.DocumentAnnotationLayerUpdatedEvent
import tv.dratenix.loilonote.model.DocumentExtensionLayerUpdatedEvent
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.SystemBarsStateEvent
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.ClipZoomAdapter
import tv.dratenix.loilonote.model.clip.ClipsZoomAdapter
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.loilonote.model.clip.MediaClip
import tv.dratenix.loilonote.model.clip.Slide
import tv.dratenix.loilonote.model.clip.WebClip
import tv.dratenix.loilonote.network.NetworkConnectEvent
import tv.dratenix.loilonote.path_markup.PathMarkupManualToggleButton
import tv.dratenix.loilonote.session.ScreenSharingCommands
import tv.dratenix.loilonote.session.ScreenSharingEvent
import tv.dratenix.loilonote.submission.ConfirmQuickSendBackDialogFragment
import tv.dratenix.loilonote.submission.ConfirmStandardSendBackDialogFragment
import tv.dratenix.loilonote.submission.ConfirmStudentsAppVersionDialogFragment
import tv.dratenix.loilonote.submission.LaserPointerToolFragment
import tv.dratenix.loilonote.submission.QuickSendBackDialogFragment
import tv.dratenix.loilonote.submission.StandardSendBackDialogFragment
import tv.dratenix.loilonote.submission.SubmissionDocumentToolFragment
import tv.dratenix.loilonote.submission.SubmissionHostFragment
import tv.dratenix.loilonote.ui.FlipTextureView
import tv.dratenix.loilonote.ui.FlipViewSource
import tv.dratenix.loilonote.ui.PlaySyncPanel
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.CurrentSubmissionDocumentFrameViewModel
import tv.dratenix.loilonote.view_models.NextSubmissionDocumentFrameViewModel
import tv.dratenix.loilonote.view_models.PreviousSubmissionDocumentFrameViewModel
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
import tv.dratenix.series.NodeUtils
import tv.dratenix.support.LoiLog
import tv.dratenix.ui.indicator.CircleIndicator
import tv.dratenix.utils.CenterAndScale
import tv.dratenix.utils.ConcurrentObservable

/**
 * 提出ドキュメントフレームフラグメント
 *
 * @constructor 何もしない
 */
class SubmissionDocumentFrameFragment : Fragment(),
    SubmissionDocumentToolFragment.InteractionListener,
    LaserPointerToolFragment.InteractionListener,
    DrawToolFragment.OnDrawToolListener,
    DrawPaletteFragment.OnDrawPaletteSelectionListener,
    ConfirmClearDrawnDialogFragment.OnClearDrawnConfirmedListener,
    StandardSendBackDialogFragment.InteractionListener,
    QuickSendBackDialogFragment.InteractionListener,
    ConfirmStudentsAppVersionDialogFragment.OnConfirmStudentsAppVersionListener,
    ConfirmQuickSendBackDialogFragment.OnClickListener,
    ConfirmStandardSendBackDialogFragment.OnClickListener,
    SlideHost {

    /**
     * 共通の機能をまとめたクラス
     *
     * @constructor 何もしない
     */
    companion object {

        /**
         * ソースのタグ
         */
        private val TAG_SOURCE = createTag("source")

        /**
         * インスタンスを生成
         *
         * @param source ソース
         * @return インスタンス
         */
        fun newInstance(source: SubmissionDocumentSource): SubmissionDocumentFrameFragment {
            // The source travels in the arguments bundle under TAG_SOURCE. onCreate reads it only
            // while the current view model has no source yet, so after recreation a retained view
            // model keeps whatever source a later document flip gave it.
            val fragment = SubmissionDocumentFrameFragment()
            Bundle()
                .apply {
                    putParcelable(TAG_SOURCE, source)
                }
                .also {
                    fragment.arguments = it
                }
            return fragment
        }
    }

    /**
     * インタラクションリスナー
     */
    interface InteractionListener {
        /**
         * このフラグメントが再開された通知を行う
         *
         * @param currentDocumentSource ソース
         */
        fun onSubmissionDocumentFrameResume(currentDocumentSource: SubmissionDocumentSource)

        /**
         * このフラグメントのWebボタンがタップされたことを通知する
         *
         * @param clip クリップ
         */
        fun onSubmissionDocumentFrameWebButtonClicked(clip: WebClip)

        /**
         * このフラグメントの使うボタンがタップされたことを通知する
         *
         * @param clips クリップリスト
         */
        fun onSubmissionDocumentFrameUseButtonClicked(clips: ArrayList<Clip>)

        /**
         * 現在のソースが変更されたことを通知する
         *
         * @param currentDocumentSource ソース
         */
        fun onSubmissionDocumentSourceChanged(currentDocumentSource: SubmissionDocumentSource)
    }

    /**
     * フリップビュー
     */
    var flipView: FlipTextureView? = null
    var overlayHost: View? = null
    private var bottomToolHost: View? = null
    private var seekControlHost: View? = null
    var seekSlider: SeekSlider? = null
    private var playButton: PathMarkupManualToggleButton? = null
    private var slideThumbnailView: SlideThumbnailView? = null
    var circleIndicator: CircleIndicator? = null
    private var playSyncPanel: PlaySyncPanel? = null

    private var previousButton: View? = null
    private var nextButton: View? = null
    private var capturedImageView: ImageView? = null
    /**
     * True only between onStart and onStop, where the bus registration is also held.
     */
    private var isStarted = false
    /**
     * Set by the laser pointer tool callbacks and read by updatePlayControlVisibilities, which
     * hides the seek host and play button while it is true.
     */
    private var isLaserPointerToolEnabled = false

    /**
     * ズームアダプタ
     */
    private val zoomAdapter = object : ClipsZoomAdapter {
        // Only isSubscribed and notifyZoom do work; the zoom request and observer members return
        // null or do nothing. isSubscribed reports whether the host is screen sharing, and each
        // page source reaches this adapter through a ClipZoomAdapter that carries the page
        // position.
        override fun isSubscribed(): Boolean {
                return this@SubmissionDocumentFrameFragment.isScreenSharing
            }

        override fun getRequestedZoom(position: Int): CenterAndScale? {
            /* not used */
            return null
        }

        override fun registerZoomRequestObserver(position: Int, observer: FlipPageSource.ZoomRequestObserver) {
            /* not used */
        }

        override fun unregisterZoomRequestObserver(position: Int, observer: FlipPageSource.ZoomRequestObserver) {
            /* not used */
        }

        override fun requestZoom() {
            /* not used */
        }

        // Every step is null-safe, so with no host fragment or no screen distributor the zoom is
        // dropped. Only scaleY is sent as the single scale, together with the zoom centre, and
        // apply() pushes the full-screen edit.
        override fun notifyZoom(position: Int, zoom: CenterAndScale) {
            this@SubmissionDocumentFrameFragment
                .getHostFragment()
                ?.screenDistributor
                ?.editFullscreen()
                ?.setZoom(position, zoom.scaleY, zoom.centerX, zoom.centerY)
                ?.apply()
        }
    }

    /**
     * ホストフラグメントを取得する
     *
     * @return ホストフラグメント
     */
    private fun getHostFragment(): SubmissionHostFragment? {
        // Null when the parent is not a SubmissionHostFragment, which turns every screen-sharing
        // and view-source step in this fragment into a no-op.
        return parentFragment as? SubmissionHostFragment
    }

    /**
     * 再生中か否かを取得する
     *
     * @return 再生中ならばtrue、停止中ならばfalse
     */
    private val isLocalPlaying: Boolean
        get() = currentViewModel!!.playManager!!.isLocalPlaying

    /**
     * 再生シークか否かを取得する
     *
     * @return 再生シーク中ならtrue、それ以外の場合はfalse
     */
    private val isSeeking: Boolean
        get() = currentViewModel!!.playManager!!.isSeeking

    /**
     * 遠隔再生中か否かを取得する
     *
     * @return 遠隔再生中であればtrue、遠隔停止中であればfalse
     */
    val isRemotePlaying: Boolean
        get() = currentViewModel!!.playManager!!.isRemotePlaying

    /**
     * 同期待ちか否かを取得する
     *
     * @return 同期待ちであればtrue、それ以外の場合はfalse
     */
    private val isSyncWaiting: Boolean
        get() = currentViewModel!!.playManager!!.isSyncWaiting

    /**
     * 同期トークンを取得する
     *
     * @return 同期トークン
     */
    private val playToken: String
        get() = currentViewModel!!.playManager!!.playToken!!

    /**
     * Resumes on the page last shown for this document. It finds the host view-source item for the
     * current author and returns its pageIndex only when that item still points at the same
     * document id; otherwise, or with no source or host, it returns 0. For example, an item for
     * the author holding document D at page 3 gives 3 while D is current, but 0 if the item now
     * holds another document. notifyCurrentPage writes the index back into the same item.
     */
    internal val initialPageIndex: Int
        get() {
            currentViewModel
                ?.source
                ?.let { currentDocumentSource ->
                    getHostFragment()
                        ?.viewSource
                        ?.findItemByUserId(currentDocumentSource.author.id)
                        ?.let { item ->
                            if (item.document?.id == currentDocumentSource.id) {
                                return item.pageIndex
                            }
                        }
                }
            return 0
        }

    /**
     * 移動ボタンの表示状態を更新する
     *
     * @param pageIndex ページインデックス
     */
    private fun updateMoveButtonVisibility(pageIndex: Int) {
        // Acts only while a draw tool or laser pointer tool occupies the top tool host; with the
        // document tool shown the buttons keep their current visibility.
        val fragment = childFragmentManager
            .findFragmentById(R.id.submission_document_frame_top_tool_host)

        if (fragment !is DrawToolFragment && fragment !is LaserPointerToolFragment) {
            return
        }

        // The previous button stays visible on the first page if a previous document exists, since
        // it then flips to that document instead of stepping a page.
        if (pageIndex <= 0 && previousViewModel?.source == null) {
            previousButton?.visibility = View.GONE
        } else {
            previousButton?.visibility = View.VISIBLE
        }

        // With a 5-page slide, index 4 hides the next button only when no next source exists. With
        // no slide the bound is -1, so every index hides it unless a next document exists.
        if (pageIndex >= (slide?.size ?: 0) - 1 && nextViewModel?.source == null) {
            nextButton?.visibility = View.GONE
        } else {
            nextButton?.visibility = View.VISIBLE
        }
    }

    /**
     * ドキュメントクリップスをバインドする
     *
     * @param documentClips ドキュメントクリップス
     * @param pageIndex ページインデックス
     */
    internal fun bindDocumentClips(documentClips: DocumentClips, pageIndex: Int) {
        // The first clip of each neighbouring document is handed to the Slide, giving the flip
        // view a page to preview past each edge of the current document.
        val prevDocBottomClip = previousViewModel
            ?.value
            ?.get(0)

        val nextDocTopClip = nextViewModel
            ?.value
            ?.get(0)

        // Replaces any earlier Slide. reload() runs before notifySlideChanged so observers see the
        // loaded pages when they are told.
        slide = Slide(documentClips, pageIndex, prevDocBottomClip, nextDocTopClip)
        slide?.reload()
        slideObservable.notifySlideChanged()

        // The source reads the slide field lazily on each call, so refreshing or replacing the
        // slide later changes what the flip view sees without installing a new source;
        // rebindDocumentClips relies on this.
        flipView?.setSource(object : FlipViewSource {

            override val pageCount: Int
                get() = slide?.size ?: 0

            override fun getPageIdAt(position: Int): String? {
                return slide?.get(position)?.id
            }

            override fun getPageIndexBy(id: String?): Int {
                // -1 when there is no slide or the id is not found in it.
                return slide?.indexOfId(id) ?: -1
            }

            override fun getPageSourceAt(
                context: Context,
                position: Int,
                playController: PlayController,
                drawController: DrawController,
                annotationController: DrawController
            ): FlipPageSource<GLSprite>? {
                val clip = slide?.get(position)
                // Each page gets a ClipZoomAdapter bound to its own position, so a zoom it reports
                // reaches notifyZoom tagged with that page index.
                return clip?.createFlipPageSource(
                    context,
                    playController,
                    drawController,
                    annotationController,
                    ClipZoomAdapter(position, zoomAdapter)
                )
            }

            override fun selectPageAt(position: Int) {
                slide?.selectAt(position)
            }

            override fun getPrevDocTopPageSource(
                context: Context,
                playController: PlayController,
                drawController: DrawController,
                annotationController: DrawController
            ): FlipPageSource<GLSprite>? {
                // Neighbour previews use position 0 for their zoom adapter, because they are not
                // pages of the current slide.
                return slide
                    ?.prevDocTopClip
                    ?.createFlipPageSource(
                        context,
                        playController,
                        drawController,
                        annotationController,
                        ClipZoomAdapter(0, zoomAdapter)
                    )
            }

            override fun getNextDocTopPageSource(
                context: Context,
                playController: PlayController,
                drawController: DrawController,
                annotationController: DrawController
            ): FlipPageSource<GLSprite>? {
                return slide
                    ?.nextDocTopClip
                    ?.createFlipPageSource(
                        context,
                        playController,
                        drawController,
                        annotationController,
                        ClipZoomAdapter(0, zoomAdapter)
                    )
            }
        })

        // Set after the source is installed, so the flip view resolves the index against the new
        // slide; 0 when no slide exists. The two document-got calls let the flip view pick up the
        // neighbour previews.
        flipView?.currentPageIndex = slide?.currentIndex ?: 0
        flipView?.onPreviousDocumentGot()
        flipView?.onNextDocumentGot()

        (
            childFragmentManager
                .findFragmentById(R.id.submission_document_frame_top_tool_host)
                as? SubmissionDocumentToolFragment
        )?.notifyLoaded()

        // 提出ものによって変化する再生コントロールの非表示、表示コントロール
        resetSeekSlider()
        // The order matters: the slider and controls follow the new current clip first, then
        // observers and the view-source item learn the page, and initScreenSharing last, because
        // it returns early without a current index and clip.
        updatePlayControlVisibilities()
        notifyCurrentPage()
        initScreenSharing()
    }

    /**
     * ドキュメントクリップスを再バインドする
     *
     * @param documentClips ドキュメントクリップス
     * @param pageIndex ページインデックス
     */
    private fun rebindDocumentClips(documentClips: DocumentClips, pageIndex: Int) {
        // Unlike bindDocumentClips, this refreshes the existing Slide in place and keeps the
        // installed FlipViewSource; the document flips call it with page 0 after moving clips
        // between view models.
        val prevDocBottomClip = previousViewModel
            ?.value
            ?.get(0)

        val nextDocTopClip = nextViewModel
            ?.value
            ?.get(0)

        // slide is null here if nothing was bound yet, and then the whole refresh is skipped.
        slide?.refresh(documentClips, pageIndex, prevDocBottomClip, nextDocTopClip)
        slide?.reload()
        slideObservable.notifySlideChanged()

        flipView?.currentPageIndex = slide?.currentIndex ?: 0
        flipView?.onPreviousDocumentGot()
        flipView?.onNextDocumentGot()

        (
            childFragmentManager
                .findFragmentById(R.id.submission_document_frame_top_tool_host)
                as? SubmissionDocumentToolFragment
        )?.notifyLoaded()

        // 提出ものによって変化する再生コントロールの非表示、表示コントロール
        resetSeekSlider()
        updatePlayControlVisibilities()
        notifyCurrentPage()
        initScreenSharing()
    }

    /**
     * 現在ページを指定オブザーバに通知する
     *
     * @param observer スライドオブザーバ
     */
    private fun notifyCurrentPageTo(observer: SlideObserver) {
        // Lets a newly registered observer learn the current page at once; nothing is sent while
        // no current clip exists.
        if (slide?.currentClip == null) {
            return
        }

        observer.onCurrentClipChanged(
            slide!!.currentIndex,
            slide!!.currentClip!!
        )
    }

    /**
     * 現在ページを通知する
     */
    private fun notifyCurrentPage() {
        // Returns without any notification while no current clip exists, which also skips the
        // view-source update and the move buttons.
        val clip: Clip? = slide?.currentClip

        if (clip == null) {
            return
        }

        val index = slide!!.currentIndex

        // Notifies observers first, then stores the index in the host's view-source item under the
        // same author and document-id check as initialPageIndex, then updates the move buttons.
        slideObservable.notifyCurrentPageChanged(index, clip)

        currentViewModel
            ?.source
            ?.let { currentDocumentSource ->
                getHostFragment()
                    ?.viewSource
                    ?.findItemByUserId(currentDocumentSource.author.id)
                    ?.let { item ->
                        if (item.document?.id == currentDocumentSource.id) {
                            item.pageIndex = index
                        }
                    }
            }

        updateMoveButtonVisibility(index)
    }

    /**
     * 再生状態を同期する
     */
    internal fun syncLocalPlaybackStatus() {
        // The play manager's local state is applied only when the controller is available and
        // bound to the current clip's id, so a controller still holding another clip is left
        // alone.
        val controller = flipView?.playController

        if (controller == null || !controller.isAvailable) {
            return
        }
        if (controller.id != slide?.currentClip?.id) {
            return
        }

        if (isLocalPlaying) {
            flipView?.playController?.play()
        } else {
            flipView?.playController?.pause()
        }
    }

    /**
     * ユーザの再生状態が変更されたことを通知する
     */
    private fun onUserPlayStateChanged() {
        // Reads isUserPlaying through isPlaying, so the button and observers show the user's
        // intent rather than the controller's state.
        playButton?.isChecked = this.isPlaying
        this.playStateObservable.notifyPlayStateChanged(this.isPlaying)
    }

    /**
     * 続きから再生する
     */
    internal fun continuePlay() {
        currentViewModel?.playManager?.continuePlay()
        onUserPlayStateChanged()
    }

    /**
     * 一時停止する
     */
    internal fun pause() {
        currentViewModel?.playManager?.pause()
        onUserPlayStateChanged()
    }

    /**
     * 再生する
     */
    private fun play() {
        currentViewModel?.playManager?.play()
        onUserPlayStateChanged()
    }

    /**
     * 再生と一時停止を切り替える
     */
    private fun togglePlay() {
        // Called by the play button. Pausing needs no checks; starting first rewinds a finished
        // clip.
        if (this.isPlaying) {
            pause()
        } else {
            val playController = flipView?.playController
            // A clip that already finished would not restart, so it is seeked back to its in point
            // first. For example, with an in point of 2,000,000 µs, the controller, slider and
            // playback all restart at 2 s.
            if (playController != null && playController.isAvailable &&
                playController.id == slide?.currentClip?.id && playController.isCompleted
            ) {
                val playbackTimeUs = playController.playbackRange.inPointUs
                playController.beginSeeking(playbackTimeUs)
                seekSlider?.currentTimeUs = playbackTimeUs
                playController.endSeeking()
            }
            play()
        }
    }

    /**
     * 再生同期UIを更新する
     */
    private fun updatePlaySyncUi() {
        if (isSyncWaiting) {
            playSyncPanel?.show()
        } else {
            playSyncPanel?.hide()
        }
    }

    /**
     * 再生状態を報告する
     */
    internal fun reportPlaybackStatus() {
        // Returns without reporting when there is no host, no distributor or no seek slider.
        val hostFragment = getHostFragment() ?: return
        val distributor = hostFragment.screenDistributor ?: return

        val playbackTimeUs = seekSlider?.currentTimeUs ?: return

        // Completion is counted only when the controller is available and bound to the current
        // clip; any other case reports not completed.
        val playCompleted = (
            flipView
                ?.playController
                ?.takeIf { it.isAvailable && it.id == slide?.currentClip?.id }
                ?.isCompleted
                ?: false
            )

        val editor = distributor.editFullscreen()
        // Microseconds become seconds, so 3,500,000 µs is sent as 3.5. Completion is suppressed
        // while seeking, so scrubbing to the end is not reported as finished.
        editor.setPlaySettings(
            this.isRemotePlaying,
            playToken,
            playbackTimeUs / 1000000.0,
            playCompleted && !this.isSeeking
        ).apply()
    }

    /**
     * Null until the first bind, and set back to null when flipping to a previous document whose
     * clips are not loaded yet.
     */
    override var slide: Slide? = null
        private set

    /**
     * The play manager properties above and this one use !!, so they must not be read before
     * onCreate has obtained the current view model.
     */
    override val isPlaying: Boolean
        get() = currentViewModel!!.playManager!!.isUserPlaying

    /**
     * 0 when the slider is not bound, for example before onCreateView or after onDestroyView.
     */
    override val currentTimeUs: Long get() = seekSlider?.currentTimeUs ?: 0

    override val isScreenSharing: Boolean get() {
        return getHostFragment()?.isScreenSharing ?: false
    }

    /**
     * Returns false only when there is no slide or it is empty. The index is not range-checked
     * here; the flip view's index-changed listener then runs the usual page-change updates.
     */
    override fun moveTo(index: Int): Boolean {
        if (slide == null) {
            return false
        }

        slide?.let {
            if (it.size <= 0) {
                return false
            }
        }

        flipView?.currentPageIndex = index
        return true
    }

    /**
     * The three view models are assigned in onCreate from ViewModelProviders.of(this), so they are
     * scoped to this fragment and survive its recreation. The document flips shift source and
     * result between them.
     */
    var currentViewModel: CurrentSubmissionDocumentFrameViewModel? = null

    var previousViewModel: PreviousSubmissionDocumentFrameViewModel? = null

    var nextViewModel: NextSubmissionDocumentFrameViewModel? = null

    /**
     * Registration immediately replays the current page to the new observer through
     * notifyCurrentPageTo.
     */
    override fun registerSlideObserver(observer: SlideObserver) {
        this.slideObservable.registerObserver(observer)
        this.notifyCurrentPageTo(observer)
    }

    override fun unregisterSlideObserver(observer: SlideObserver) {
        this.slideObservable.unregisterObserver(observer)
    }

    private val slideObservable = SlideObservable()

    override fun registerPlayStateObserver(observer: PlayStateObserver) {
        this.playStateObservable.registerObserver(observer)
    }

    override fun unregisterPlayStateObserver(observer: PlayStateObserver) {
        this.playStateObservable.unregisterObserver(observer)
    }

    private val playStateObservable = PlayStateObservable()

    override fun registerPlaybackPositionObserver(observer: PlaybackPositionObserver) {
        this.playbackPositionObservable.registerObserver(observer)
    }

    override fun unregisterPlaybackPositionObserver(observer: PlaybackPositionObserver) {
        this.playbackPositionObservable.unregisterObserver(observer)
    }

    /**
     * Notified after a user seek and when resetSeekSlider sets up a non-media clip.
     */
    internal val playbackPositionObservable = PlaybackPositionObservable()

    /**
     * Snapshots the flip view into capturedImageView at its full size at the origin, so the old
     * document can be animated out while the flip view animates in with the new one. A missing
     * view gives width and height 0.
     */
    private fun setFlipViewCapture() {
        val bitmap = flipView?.getBitmap(
            flipView?.width ?: 0,
            flipView?.height ?: 0
        )

        capturedImageView?.setImageBitmap(bitmap)
        capturedImageView?.layout(
            0,
            0,
            bitmap?.width ?: 0,
            bitmap?.height ?: 0
        )

        capturedImageView?.visibility = View.VISIBLE
    }

    /**
     * Besides storing the source, pushes its author and name-suppression flag to the document
     * tool, if that tool is the one in the top host.
     */
    private fun updateDocumentSource(newSource: SubmissionDocumentSource) {
        currentViewModel?.source = newSource

        (
            childFragmentManager
                .findFragmentById(R.id.submission_document_frame_top_tool_host)
                as? SubmissionDocumentToolFragment
        )?.setDocumentInfo(newSource.author, newSource.suppressName)
    }

    /**
     * Moves the snapshot horizontally to outTo while fading it from 1 to 0.5.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private fun createOutAnimatorSet(outTo: Float): AnimatorSet {
        return AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(capturedImageView, "x", outTo),
                ObjectAnimator.ofFloat(capturedImageView, "alpha", 1f, 0.5f)
            )
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun createInAnimatorSet(outTo: Float): AnimatorSet {
        // The flip view enters from the side opposite to where the snapshot leaves. With a
        // 1080-pixel width, a next flip sends the snapshot to -1080 and brings the flip view in
        // from +1080 to 0; a previous flip does the reverse.
        val startFrom = if (outTo < 0) {
            (flipView?.width ?: 0).toFloat()
        } else {
            -1f * (flipView?.width ?: 0).toFloat()
        }

        return AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(flipView, "x", startFrom, 0f),
                ObjectAnimator.ofFloat(flipView, "alpha", 0.5f, 1f)
            )
        }
    }

    /**
     * The 400 ms duration is set on the outer set, which plays the out and in sets together.
     */
    private fun createFlipAnimatorSet(outTo: Float): AnimatorSet {
        return AnimatorSet().apply {
            duration = 400
            playTogether(createOutAnimatorSet(outTo), createInAnimatorSet(outTo))
        }
    }

    private fun fireToPreviousAnimation() {
        // A positive outTo moves the snapshot off to the right, while the previous document enters
        // from the left.
        val animatorSet = createFlipAnimatorSet(capturedImageView?.width?.toFloat() ?: 0f)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
            }

            // Only the end of the animation resets the snapshot and flip view positions; the
            // start, cancel and repeat callbacks do nothing.
            override fun onAnimationEnd(animation: Animator?) {
                invalidateCapturedImageView()
                invalidateFlipView()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }
        })
        animatorSet.start()
    }

    private fun fireToNextAnimation() {
        // A negative outTo moves the snapshot off to the left, while the next document enters from
        // the right.
        val animatorSet = createFlipAnimatorSet(-1f * (capturedImageView?.width ?: 0).toFloat())
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                invalidateCapturedImageView()
                invalidateFlipView()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }
        })
        animatorSet.start()
    }

    /**
     * setImageResource(0) drops the snapshot bitmap, and position and alpha are restored for the
     * next flip.
     */
    internal fun invalidateCapturedImageView() {
        capturedImageView?.setImageResource(0)
        capturedImageView?.visibility = View.GONE
        capturedImageView?.x = 0f
        capturedImageView?.alpha = 1f
        capturedImageView?.requestLayout()
    }

    internal fun invalidateFlipView() {
        flipView?.x = 0f
        flipView?.alpha = 1f
        flipView?.requestLayout()
    }

    /**
     * 提出物タイトルを表示する
     *
     * @param authorName 作成者名
     */
    internal fun showSubmissionDocumentTitle(authorName: String) {
        context
            ?.getString(R.string.submission_document_title_format, authorName)
            ?.let { documentTitle ->
                drateNixActivity?.showSlideUpThroughMessage(documentTitle)
            }
    }

    /**
     * Returns false when not resumed or when no previous source exists; otherwise it returns true
     * and always animates. The snapshot is taken before any state moves, so it still shows the
     * current document.
     */
    override fun flipToPreviousDocument(): Boolean {
        if (!isResumed) {
            return false
        }

        val nextDocumentCurrentSource = previousViewModel?.source ?: return false
        setFlipViewCapture()
        // If the previous clips are loaded they are reused. Otherwise the slide is cleared and the
        // previous document is loaded anew, and its result observer later binds it through
        // bindDocumentClips.
        if (previousViewModel?.value != null) {
            // 現在ドキュメントを次ドキュメントへ移す
            nextViewModel?.source = currentViewModel?.source
            // The current document is copied into the next slot before being overwritten, so a
            // later flip forward can reuse its clips without loading them again.
            nextViewModel?.result?.value = currentViewModel?.result?.value

            updateDocumentSource(nextDocumentCurrentSource)

            /**
             * 現在ドキュメントに前のドキュメントのクリップスを設定する
             */
            currentViewModel?.result?.value = previousViewModel?.result?.value
            // The previous slot is emptied; the host is expected to supply a new previous source
            // through onGetPreviousAndNextDocumentSource.
            previousViewModel?.result?.value = null
            previousViewModel?.source = null

            flipView?.onFlipToPreviousDocument()

            // Rebinds at page 0 of the document taken over; with no cached clips only a debug log
            // is written.
            currentViewModel
                ?.value
                ?.let { documentCache ->
                    rebindDocumentClips(documentCache, 0)
                }
                ?: LoiLog.d("documentCache is null")
        } else {
            slide = null

            nextViewModel?.source = currentViewModel?.source
            nextViewModel?.result?.value = currentViewModel?.result?.value

            updateDocumentSource(nextDocumentCurrentSource)

            currentViewModel?.result?.value = null
            previousViewModel?.result?.value = null
            previousViewModel?.source = null

            // Index -1 leaves the flip view without a current page until the loaded clips are
            // bound.
            flipView?.currentPageIndex = -1

            LoiLog.i("Previous submission clips is not downloaded yet. Restart loader as CURRENT_DOCUMENT_LOADER.")
            currentViewModel?.loadClips(nextDocumentCurrentSource)
        }

        // The source change is reported and the slide animation started from the flip view's
        // one-shot frame-cycle callback. The parent fragment is asked first and the activity
        // second; neither being a listener skips the notice but not the animation.
        flipView?.setOnFrameCycleOneShotListener {
            val interactionListener = parentFragment as? InteractionListener
                ?: activity as? InteractionListener

            if (interactionListener != null) {
                // 現在ドキュメントの切替を通知
                interactionListener.onSubmissionDocumentSourceChanged(nextDocumentCurrentSource)
            }
            fireToPreviousAnimation()
        }

        return true
    }

    /**
     * Mirrors flipToPreviousDocument: the current document moves to the previous slot, the next
     * one becomes current and the next slot is emptied.
     */
    override fun flipToNextDocument(): Boolean {
        if (!isResumed) {
            return false
        }

        // Returns false when the next slot has no source. The snapshot is taken before the clips
        // move.
        val nextDocumentCurrentSource = nextViewModel?.source ?: return false
        setFlipViewCapture()

        if (nextViewModel?.value != null) {
            // 現在ドキュメントを前ドキュメントへ移す
            previousViewModel?.source = currentViewModel?.source
            previousViewModel?.result?.value = currentViewModel?.result?.value

            /**
             * 現在ドキュメントに次のドキュメントのクリップスを当てる
             */
            currentViewModel?.result?.value = nextViewModel?.result?.value

            updateDocumentSource(nextDocumentCurrentSource)

            currentViewModel?.result?.value = nextViewModel?.result?.value

            nextViewModel?.source = null
            nextViewModel?.result?.value = null

            flipView?.onFlipToNextDocument()

            currentViewModel
                ?.value
                ?.let { documentCache ->
                    rebindDocumentClips(documentCache, 0)
                }
                ?: LoiLog.d("documentCache is null")
        } else {
            previousViewModel?.source = currentViewModel?.source
            previousViewModel?.result?.value = currentViewModel?.result?.value

            updateDocumentSource(nextDocumentCurrentSource)

            currentViewModel?.result?.value = null
            nextViewModel?.result?.value = null
            nextViewModel?.source = null

            flipView?.currentPageIndex = -1

            LoiLog.i("Next submission clips is not downloaded yet. Restart loader as CURRENT_DOCUMENT_LOADER.")
            // Unlike the previous-document path, this one calls reloadClips rather than loadClips;
            // the bind again happens in the current result observer.
            currentViewModel?.reloadClips(nextDocumentCurrentSource)
        }

        flipView?.setOnFrameCycleOneShotListener {
            val interactionListener = parentFragment as? InteractionListener
                ?: activity as? InteractionListener

            if (interactionListener != null) {
                // 現在ドキュメントの切替を通知
                interactionListener.onSubmissionDocumentSourceChanged(nextDocumentCurrentSource)
            }
            fireToNextAnimation()
        }

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All three view models come from the same provider, so each keeps its own clips and
        // source across recreation.
        currentViewModel = ViewModelProviders
            .of(this)
            .get(CurrentSubmissionDocumentFrameViewModel::class.java)
        previousViewModel = ViewModelProviders
            .of(this)
            .get(PreviousSubmissionDocumentFrameViewModel::class.java)
        nextViewModel = ViewModelProviders
            .of(this)
            .get(NextSubmissionDocumentFrameViewModel::class.java)

        // Only a fresh view model takes the argument's source; requireNotNull fails fast if the
        // arguments bundle is missing.
        currentViewModel?.takeIf { it.source == null }?.also {
            it.source = requireNotNull(arguments).getParcelable(TAG_SOURCE)
        }

        // The play manager callbacks point back at this fragment and are cleared in onDestroy, so
        // a retained view model does not call into a destroyed fragment.
        currentViewModel?.playManager?.onIsLocalPlayingChanged = {
            syncLocalPlaybackStatus()
        }
        currentViewModel?.playManager?.onIsSyncWaitingChanged = {
            updatePlaySyncUi()
        }
        currentViewModel?.playManager?.onIsRemotePlayingChanged = {
            reportPlaybackStatus()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater
            .inflate(
                R.layout.fragment_submission_document_frame,
                container,
                false
            )

        flipView = root.findViewById<View>(R.id.submission_document_frame_flip_view) as? FlipTextureView
        overlayHost = root.findViewById(R.id.submission_document_frame_overlay_host)
        bottomToolHost = root.findViewById(R.id.submission_document_frame_bottom_tool_host)
        seekControlHost = root.findViewById(R.id.submission_document_frame_seek_control_host)
        seekSlider = root.findViewById<View>(R.id.submission_document_frame_seek_slider) as? SeekSlider
        playButton = root.findViewById<View>(R.id.submission_document_frame_play_pause_button) as? PathMarkupManualToggleButton
        slideThumbnailView = root.findViewById<View>(R.id.submission_document_frame_slide_thumbnail_view) as? SlideThumbnailView
        circleIndicator = root.findViewById<View>(R.id.submission_document_frame_circle_indicator) as? CircleIndicator
        playSyncPanel = root.findViewById<View>(R.id.submission_document_frame_play_sync_panel) as? PlaySyncPanel
        capturedImageView = root.findViewById<View>(R.id.submission_document_frame_flip_capture_view) as? ImageView
        previousButton = root.findViewById(R.id.submission_document_frame_previous_button)
        nextButton = root.findViewById(R.id.submission_document_frame_next_button)

        // Stops playback from going outside the clip's range; the seek slider is also limited to
        // that range in resetSeekSlider.
        flipView
            ?.playController
            ?.disallowOutOfRangePlayback = true

        // Reports the usable content size, with padding removed and clamped to at least 1, to the
        // screen distributor. For example, width 1080 with 40 pixels of padding on each side sends
        // 1000, and padding wider than the view sends 1.
        flipView?.onLaidOut = { view: FlipTextureView ->
            val width = kotlin.math.max(1, view.width - view.contentPadding.left - view.contentPadding.right)
            val height = kotlin.math.max(1, view.height - view.contentPadding.top - view.contentPadding.bottom)
            getHostFragment()
                ?.screenDistributor
                ?.editFullscreen()
                ?.setScreenSize(width.toFloat(), height.toFloat())
                ?.apply()
        }

        // Before the page changes, the current page's feedback is saved inside handleException.
        // The listener's answer is the negation of handleException's result.
        flipView?.setOnCurrentIndexChangingListener { view, _ ->
            val handled = handleException {
                view.feedbackCurrentPage()
            }

            if (!handled) {
                true
            } else {
                false
            }
        }
        // After the page changes, this runs the slider, control and notification updates, then
        // sends the new page index and the new clip's in point in seconds (0 when absent) to the
        // distributor.
        flipView?.setOnCurrentIndexChangedListener { view, _ ->
            resetSeekSlider()
            updatePlayControlVisibilities()
            notifyCurrentPage()

            getHostFragment()
                ?.screenDistributor
                ?.let { distributor ->
                    val playbackTimeUs = slide?.currentClip?.playbackRange?.inPointUs ?: 0L
                    distributor
                        .editFullscreen()
                        .setPageIndex(view.currentPageIndex, playbackTimeUs / 1000000.0)
                        .apply()
                }
        }
        // Passes display state to the play manager. With a slide present, the spinner stops once
        // the page is displayed and starts while it is not.
        flipView?.setOnDisplayStateChangedListener { _, isDisplayed ->
            currentViewModel?.playManager?.isDisplayed = isDisplayed

            slide?.let {
                if (isDisplayed) {
                    circleIndicator?.stop()
                } else {
                    circleIndicator?.start()
                }
            }
        }
        // A tap counts only when resumed and accepted by ClickBacklash. With the document tool
        // shown it toggles the system bars and reports the tap as consumed; under the draw or
        // laser tools it only re-applies the full-screen layout.
        flipView?.setOnSingleTapUpListener { _, _ ->
            if (isResumed && ClickBacklash.accept()) {
                val fragment = childFragmentManager
                    .findFragmentById(R.id.submission_document_frame_top_tool_host)

                if (fragment as? SubmissionDocumentToolFragment != null) {
                    drateNixActivity
                        ?.toggleSystemBarsFullscreenLayoutHideNavigationAndHidden()
                    true
                } else {
                    drateNixActivity?.makeFullscreenLayoutHideNavigation()
                    false
                }
            } else {
                false
            }
        }
        // Edge gestures on the flip view trigger the same document flips as the move buttons.
        flipView?.setDocumentFlipTrigger({ flipToPreviousDocument() }, { flipToNextDocument() })
        playButton?.setOnClickListener {
            if (isResumed) {
                togglePlay()
            }
        }
        seekSlider?.setOnSeekSliderChangeListener(object : SeekSlider.OnSeekSliderChangeListener {
            /**
             * ユーザ操作でシーク開始
             *
             * @param seekSlider スライダ
             */
            override fun onBeginSeeking(seekSlider: SeekSlider) {
                // The play manager is marked as seeking before the controller starts, so onSeek,
                // which checks isSeeking, accepts the moves that follow.
                currentViewModel?.playManager?.beginSeeking()
                flipView?.playController?.beginSeeking(seekSlider.currentTimeUs)
            }

            /**
             * ユーザ操作でシーク実行
             *
             * @param seekSlider スライダ
             */
            override fun onSeek(seekSlider: SeekSlider) {
                // Moves that arrive without a begin-seek in the play manager are ignored.
                if (!isSeeking) {
                    return
                }
                flipView?.playController?.seekTo(seekSlider.currentTimeUs)
                playbackPositionObservable.notifyPlaybackPositionChanged()
                reportPlaybackStatus()
            }

            /**
             * ユーザ操作でシーク終了
             *
             * @param seekSlider スライダ
             */
            override fun onEndSeeking(seekSlider: SeekSlider) {
                // The end runs in reverse order to the begin: the controller first, then the play
                // manager, then the play button and observers.
                flipView?.playController?.endSeeking()
                currentViewModel?.playManager?.endSeeking()
                onUserPlayStateChanged()
            }
        })
        flipView?.playController?.setOnPlayerChangedListener(PlayerChangedListener(this))
        flipView?.playController?.setOnPlayConfigChangedListener(PlayConfigChangedListener(this))
        flipView?.playController?.setOnPlaybackPositionChangedListener(PlaybackPositionListener(this))
        flipView?.playController?.setOnPlaybackCompletedListener(PlaybackCompletedListener(this))
        // Annotation state reaches the draw tool only while resumed and only if the draw tool
        // occupies the top host.
        flipView?.annotationController?.setStateListener { controller ->
            if (!isResumed) {
                return@setStateListener
            }
            (
                childFragmentManager
                    .findFragmentById(R.id.submission_document_frame_top_tool_host)
                    as? DrawToolFragment
                )
                ?.applyState(controller)
        }
        // Lets the user stop waiting for screen-sharing members to sync.
        playSyncPanel?.onDoNotWaitButtonClicked = {
            currentViewModel?.playManager?.doNotWait()
        }

        // Steps within the document first and flips documents only at the edge. On page 0 with a
        // previous source it flips back; with no slide the click does nothing.
        previousButton?.setOnClickListener {
            if (isResumed) {
                val currentIndex = slide?.currentIndex ?: return@setOnClickListener

                if (currentIndex > 0) {
                    moveTo(currentIndex - 1)
                } else if (previousViewModel?.source != null) {
                    flipToPreviousDocument()
                }
            }
        }

        nextButton?.setOnClickListener {
            if (isResumed) {
                val currentIndex = slide?.currentIndex ?: return@setOnClickListener

                // On a 5-page slide, index 3 steps to 4, while index 4 flips forward only if a
                // next source exists.
                if (currentIndex < (slide?.size ?: 0) - 1) {
                    moveTo(currentIndex + 1)
                } else if (nextViewModel?.source != null) {
                    flipToNextDocument()
                }
            }
        }

        // Initial neighbour flags for the thumbnail view; the neighbour result observers and
        // onGetPreviousAndNextDocumentSource update them later.
        slideThumbnailView?.setNeighbours(
            previousViewModel?.source != null,
            nextViewModel?.source != null
        )
        slideThumbnailView?.slideHost = this

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The document tool is added only when no child fragments exist, so after recreation the
        // restored tool, and any draw or laser tool on the back stack, is kept.
        if (hasNoChildFragments()) {
            childFragmentManager
                .beginTransaction()
                .add(R.id.submission_document_frame_top_tool_host, SubmissionDocumentToolFragment())
                .commit()
        }

        /**
         * Loader状態遷移
         */
        currentViewModel
            ?.progress
            ?.observe(
                this,
                Observer<Progress> { }
            )

        // Binds whenever the current result changes while a value is present, stopping the spinner
        // first, and opens at initialPageIndex so a reopened document resumes on its stored page.
        currentViewModel?.result?.observe(
            this,
            object : Observer<Result<DocumentClips>> {

                override fun onChanged(t: Result<DocumentClips>?) {
                    currentViewModel?.value?.let { documentClips ->
                        this@SubmissionDocumentFrameFragment.circleIndicator?.stop()
                        bindDocumentClips(
                            documentClips,
                            this@SubmissionDocumentFrameFragment.initialPageIndex
                        )
                    }
                }
            }
        )

        // Neighbour results only refresh the thumbnail neighbour flags and the move buttons; the
        // neighbour clips themselves are read later by the bind and flip paths.
        previousViewModel?.result?.observe(
            this,
            object : Observer<Result<DocumentClips>> {

                override fun onChanged(t: Result<DocumentClips>?) {
                    slideThumbnailView?.setNeighbours(
                        previousViewModel?.source != null,
                        nextViewModel?.source != null
                    )
                    updateMoveButtonVisibility(slide?.currentIndex ?: 0)
                }
            }
        )

        nextViewModel?.result?.observe(
            this,
            object : Observer<Result<DocumentClips>> {

                override fun onChanged(t: Result<DocumentClips>?) {
                    slideThumbnailView?.setNeighbours(
                        previousViewModel?.source != null,
                        nextViewModel?.source != null
                    )
                    updateMoveButtonVisibility(slide?.currentIndex ?: 0)
                }
            }
        )

        // Starts the first load only when nothing is bound; a retained slide after view recreation
        // is not reloaded here.
        if (slide == null) {
            circleIndicator?.start()

            // Clipsのロードを要求する
            currentViewModel?.loadClips(currentViewModel?.source)
        }
    }

    override fun onStart() {
        super.onStart()
        isStarted = true

        // Bus subscriptions, including the @Subscribe handlers below, are active only from here
        // until onStop.
        drateNixApp?.busRegister(this)

        updatePlaySyncUi()
        // Refreshes the sync panel and re-sends the screen-sharing state, which covers returning
        // from the background while sharing.
        initScreenSharing()
    }

    override fun onResume() {
        super.onResume()
        // The resume notice goes to the parent fragment first and to the activity second; with no
        // source only a debug log is written.
        currentViewModel
            ?.source
            ?.let { currentDocumentSource ->
                val interactionListener = parentFragment as? InteractionListener
                    ?: activity as? InteractionListener

                if (interactionListener != null) {
                    // このフラグメントのresumeを通知
                    interactionListener.onSubmissionDocumentFrameResume(currentDocumentSource)
                }
            }
            ?: LoiLog.d("source is null")

        // Invalidates the flip view's texture when the fragment resumes.
        flipView?.invalidateTexture()
    }

    override fun onPause() {
        super.onPause()

        // Saves the current page's feedback inside handleException before the fragment leaves the
        // foreground.
        handleException {
            flipView?.feedbackCurrentPage()
        }
    }

    override fun onStop() {
        super.onStop()
        isStarted = false

        drateNixApp?.busUnregister(this@SubmissionDocumentFrameFragment)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Recycles the flip view and detaches this fragment from the thumbnail view before the
        // view references are dropped.
        flipView?.recycle()
        slideThumbnailView?.slideHost = null

        capturedImageView = null
        playSyncPanel = null
        circleIndicator = null
        slideThumbnailView = null
        playButton = null
        seekSlider = null
        seekControlHost = null
        bottomToolHost = null
        overlayHost = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clears the callbacks set in onCreate, so the retained play manager stops calling into
        // this fragment.
        currentViewModel?.playManager?.onIsSyncWaitingChanged = null
        currentViewModel?.playManager?.onIsRemotePlayingChanged = null
        currentViewModel?.playManager?.onIsLocalPlayingChanged = null
    }

    /**
     * 前後のドキュメントソースを受け取る
     *
     * @param prevSource 前ドキュメントソース
     * @param nextSource 次ドキュメントソース
     */
    fun onGetPreviousAndNextDocumentSource(
        prevSource: SubmissionDocumentSource?,
        nextSource: SubmissionDocumentSource?
    ) {
        // The flags tell the thumbnail view only whether sources were given, not whether their
        // clips have loaded.
        var hasPreviousDocument = false
        var hasNextDocument = false

        if (prevSource != null) {
            hasPreviousDocument = true

            // The same previous id keeps the existing clips and reloads only when none are loaded
            // yet; a different id replaces the source and reloads. A null source leaves the slot
            // as it was.
            if (previousViewModel?.source != null &&
                previousViewModel?.source?.id == prevSource.id
            ) {
                if (previousViewModel?.value == null) {
                    previousViewModel?.reloadClips(prevSource)
                }
            } else {
                previousViewModel?.source = prevSource
                previousViewModel?.reloadClips(prevSource)
            }
        }

        if (nextSource != null) {
            hasNextDocument = true

            // The next slot follows the same rule in two steps: a new id sets the source and
            // reloads, and the second check reloads again whenever no value is present.
            if (nextViewModel?.source == null || nextViewModel?.source?.id != nextSource.id) {
                nextViewModel?.source = nextSource
                nextViewModel?.reloadClips(nextSource)
            }

            if (nextViewModel?.value == null) {
                nextViewModel?.reloadClips(nextSource)
            }
        }

        slideThumbnailView?.setNeighbours(hasPreviousDocument, hasNextDocument)
        updateMoveButtonVisibility(slide?.currentIndex ?: 0)
    }

    // Called from BUS thread.
    @Subscribe
    @Suppress("unused")
    fun onSystemBarsStateChanged(event: SystemBarsStateEvent) {
        // Bus callbacks arrive off the UI thread, so the work is posted with runOnUi.
        runOnUi(SystemBarsStateOverlayAction(this, event))
    }

    @Subscribe @Suppress("unused")
    fun onDocumentExtensionLayerUpdated(e: DocumentExtensionLayerUpdatedEvent) {
        // Skipped once the fragment is detached or when the event belongs to another document;
        // otherwise the page at e.pageIndex is refreshed if the slide has a page there.
        runOnUi {
            if (!isAdded) return@runOnUi

            if (currentViewModel?.source?.id != e.documentId) return@runOnUi

            slide?.get(e.pageIndex)?.refresh()
        }
    }

    @Subscribe @Suppress("unused")
    fun onDocumentAnnotationLayerUpdated(e: DocumentAnnotationLayerUpdatedEvent) {
        runOnUi {
            if (!isAdded) return@runOnUi

            if (currentViewModel?.source?.id != e.documentId) return@runOnUi

            slide?.get(e.pageIndex)?.refresh()
        }
    }

    /**
     * シークスライダをリセットする
     */
    private fun resetSeekSlider() {
        // Non-media clips get a slider over the whole duration starting at 0, and position
        // observers are told directly. Media clips start at their in point and are limited to
        // their range; for example, a 10 s clip trimmed to 2 to 8 s starts at 2 s.
        val clip = slide?.currentClip ?: return
        val durationUs = clip.durationUs

        if (clip !is MediaClip) {
            seekSlider?.reset(durationUs, 0, PlaybackRange(0L, durationUs))
            playbackPositionObservable.notifyPlaybackPositionChanged()
        } else {
            val playbackRange = clip.playbackRange
            seekSlider?.reset(durationUs, playbackRange.inPointUs, playbackRange)
        }

        updateSeekControlVisibilities()
    }

    /**
     * シークコントロール表示状態を更新する
     */
    private fun updateSeekControlVisibilities() {
        // No clip hides and disables the slider. Media clips always show it, while other clips
        // show it only when they carry a narration asset.
        val clip = slide?.currentClip

        if (clip == null) {
            seekSlider?.isEnabled = false
            seekSlider?.visibility = View.GONE
            return
        }

        if (clip !is MediaClip) {
            if (clip.gadgets.hasNarrationAsset) {
                seekSlider?.isEnabled = true
                seekSlider?.visibility = View.VISIBLE
            } else {
                seekSlider?.isEnabled = false
                seekSlider?.visibility = View.GONE
            }
        } else {
            seekSlider?.isEnabled = true
            seekSlider?.visibility = View.VISIBLE
        }
    }

    /**
     * 再生コントロール表示状態を更新する
     */
    private fun updatePlayControlVisibilities() {
        // Play controls are hidden while no slide is bound, while the laser pointer is on, or
        // while annotation drawing is on. Otherwise the seek host shows, and the play button shows
        // only when the slide has playable content.
        if (slide == null || isLaserPointerToolEnabled ||
            (flipView?.annotationController?.isDrawEnabled == true)
        ) {
            seekControlHost?.visibility = View.GONE
            playButton?.visibility = View.GONE
            return
        }

        seekControlHost?.visibility = View.VISIBLE

        if (slide!!.hasPlayContents) {
            playButton?.visibility = View.VISIBLE
        } else {
            playButton?.visibility = View.GONE
        }
    }

    /**
     * Returns silently without a signed-in user, author or loaded clips. The current page's
     * feedback is saved before any dialog opens.
     */
    private fun sendBack() {
        val user = drateNixApp?.userSession?.signedInUser ?: return
        val author = currentViewModel?.source?.author ?: return
        val clips = currentViewModel?.value ?: return

        flipView?.feedbackCurrentPage()

        // Users whose apiVersion is below 12 always get the standard send-back dialog and never
        // the choice between the two modes.
        if (user.apiVersion < 12) {
            StandardSendBackDialogFragment
                .newInstance(author, clips)
                .show(childFragmentManager, null)

            return
        }

        val preferences = drateNixApp?.preferences ?: return

        // Until a mode is chosen, the app-version dialog asks first. Its answer arrives in
        // onStandardSendBackSelected or onQuickSendBackSelected, which store the choice.
        if (!preferences.isSendBackWaySelected) {
            handleException {
                ConfirmStudentsAppVersionDialogFragment()
                    .show(childFragmentManager, null)
            }
        } else {
            if (preferences.isQuickSendBackEnable) {
                QuickSendBackDialogFragment
                    .newInstance(author, clips)
                    .show(childFragmentManager, null)
            } else {
                StandardSendBackDialogFragment
                    .newInstance(author, clips)
                    .show(childFragmentManager, null)
            }
        }
    }

    /**
     * Runs when the document tool starts, including on return from the draw or laser tools. It
     * restores the author info, marks it loaded if a slide exists, and refreshes the sharing
     * state.
     */
    override fun onSubmissionDocumentToolStarted() {
        val toolFragment = childFragmentManager
            .findFragmentById(R.id.submission_document_frame_top_tool_host)
            as? SubmissionDocumentToolFragment

        currentViewModel
            ?.source
            ?.let { currentSource ->
                if (toolFragment != null) {
                    toolFragment.setDocumentInfo(currentSource.author, currentSource.suppressName)
                }
            }

        if (slide != null && toolFragment != null) {
            toolFragment.notifyLoaded()
        }

        drateNixActivity?.makeFullscreenLayoutHideNavigation()
        onScreenDistributionStatusChanged(false)
    }

    override fun onSubmissionDocumentToolBackButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException {
                // Back leaves through the shared back-stack manager rather than this fragment's
                // child manager.
                backStackManager?.popBackStack()
            }
        }
    }

    override fun onSubmissionDocumentToolLaserPointerButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException {
                // Playback is paused before the tool swap. The swap goes on the child back stack
                // under the manager's next tag, so the laser pointer's done button can pop it.
                pause()

                val tag = backStackManager?.nextBackStack()

                childFragmentManager
                    .beginTransaction()
                    .replace(R.id.submission_document_frame_top_tool_host, LaserPointerToolFragment())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(tag)
                    .commit()
            }
        }
    }

    override fun onSubmissionDocumentToolAnnotationButtonClicked(isVisibleReplyButton: Boolean) {
        if (isResumed && ClickBacklash.accept()) {
            handleException {
                // The online check runs first, inside handleException, before pausing and swapping
                // in the draw tool.
                drateNixApp?.userSessionCore?.networkStatus?.ensureOnline()

                pause()

                val tag = backStackManager?.nextBackStack()

                childFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.submission_document_frame_top_tool_host,
                        DrawToolFragment.newInstance(false, isVisibleReplyButton)
                    )
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(tag)
                    .commit()
            }
        }
    }

    override fun onSubmissionDocumentToolWebButtonClicked() {
        if (!isResumed || !ClickBacklash.accept()) {
            return
        }

        // Only a web clip as the current page is forwarded; any other page type does nothing.
        val clip = slide?.currentClip as? WebClip ?: return

        val interactionListener = parentFragment as? InteractionListener
            ?: activity as? InteractionListener
        interactionListener?.onSubmissionDocumentFrameWebButtonClicked(clip)
    }

    override fun onSubmissionDocumentToolUseAskToPresentButtonClicked() {
        if (!isResumed) {
            return
        }

        val signedInUserId = drateNixApp
            ?.userSession
            ?.signedInUser
            ?.user
            ?.userId
        val author = currentViewModel?.source?.author ?: return
        val hostFragment = getHostFragment() ?: return

        // The author toggles plain sharing. Anyone else, when sharing is already on, only sets the
        // author-presentation flag; when it is off, they start sharing with author presentation
        // requested.
        if (signedInUserId == author.id) {
            if (hostFragment.isScreenSharing) {
                hostFragment.stopScreenSharing()
                return
            }
            hostFragment.startScreenSharing()
            initScreenSharing()

            return
        }

        if (hostFragment.isScreenSharing) {
            hostFragment.screenDistributor
                ?.editFullscreen()
                ?.setAuthorPresentation(true)
                ?.apply()

            return
        }
        hostFragment.startScreenSharing(true)
        initScreenSharing(true)
    }

    override fun onSubmissionDocumentToolUseButtonClicked() {
        if (!isResumed) {
            return
        }

        // Pauses before the clips are copied.
        pause()

        val source = currentViewModel?.source ?: return

        // Idを振り直した全ページのClipリストを取得する
        val newClips = slide
            ?.firstOrNull()
            ?.reIdUntilEnd()
            ?: return

        // For a name-suppressed source every copied page loses its author before the list is
        // handed on.
        if (source.suppressName) {
            // 先頭ページ以降を探索して、authorを削除する。
            for (clip in newClips.first().enumerateUntilEnd()) {
                clip.author = null
            }
        }

        NodeUtils.fold(newClips.first())

        val interactionListener = parentFragment as? InteractionListener
            ?: activity as? InteractionListener
        interactionListener?.onSubmissionDocumentFrameUseButtonClicked(newClips)
    }

    override fun onSubmissionDocumentToolSendBackButtonClick() {
        if (isResumed) {
            sendBack()
        }
    }

    /**
     * Sends the full current state to the distributor: document, page with in point in seconds,
     * the page zoom if one exists, play settings, screen size once laid out, and author
     * presentation only when given. Any missing source, slide, clip or host returns early, so
     * calls made before the first bind send nothing.
     */
    private fun initScreenSharing(authorPresentation: Boolean? = null) {
        val documentId = currentViewModel?.source?.id ?: return
        val authorId = currentViewModel?.source?.author?.id ?: return
        val pageIndex = slide?.currentIndex ?: return
        val clip = slide?.currentClip ?: return
        val hostFragment = getHostFragment() ?: return

        hostFragment.screenDistributor?.startFullscreen()

        hostFragment.screenDistributor
            ?.editFullscreen()
            ?.apply {
                setDocument(documentId, authorId)
                setPageIndex(pageIndex, clip.playbackRange.inPointUs / 1000000.0)

                flipView
                    ?.let { view ->
                        view
                            .getCurrentPageZoom(pageIndex)
                            ?.also { centerAndScale ->
                                setZoom(
                                    pageIndex,
                                    centerAndScale.scaleY,
                                    centerAndScale.centerX,
                                    centerAndScale.centerY
                                )
                            }

                        // Uses the same completion rule as reportPlaybackStatus, checked against
                        // the clip captured above.
                        val playbackTimeUs = seekSlider?.currentTimeUs ?: 0L

                        val playCompleted = view
                            .playController
                            .takeIf { it.isAvailable && it.id == clip.id }
                            ?.isCompleted ?: false

                        setPlaySettings(
                            this@SubmissionDocumentFrameFragment.isRemotePlaying,
                            this@SubmissionDocumentFrameFragment.playToken,
                            playbackTimeUs / 1000000.0,
                            playCompleted && !this@SubmissionDocumentFrameFragment.isSeeking
                        )

                        if (view.isLaidOut) {
                            setScreenSize(
                                kotlin.math.max(1, view.width - view.contentPadding.left - view.contentPadding.right).toFloat(),
                                kotlin.math.max(1, view.height - view.contentPadding.top - view.contentPadding.bottom).toFloat()
                            )
                        }

                        authorPresentation?.also { forceAuthorAttention ->
                            setAuthorPresentation(forceAuthorAttention)
                        }
                    }
            }
            ?.apply()

        // Refreshes the tool's sharing state and the play manager's distribution status
        // afterwards, and does so without making playback waitable.
        this.onScreenDistributionStatusChanged(false)
    }

    /**
     * makeWaitable is passed to the play manager only while sharing and a status exists. Every
     * path also re-notifies the current page.
     */
    fun onScreenDistributionStatusChanged(makeWaitable: Boolean) {
        val hostFragment = this.getHostFragment() ?: return

        val toolFragment = childFragmentManager
            .findFragmentById(R.id.submission_document_frame_top_tool_host)
            as? SubmissionDocumentToolFragment

        toolFragment?.setScreenSharing(hostFragment.isScreenSharing)

        notifyCurrentPage()

        // When not sharing, remote state is cleared and distribution counts as ready, so playback
        // never waits for members, and the counters read 0.
        if (!hostFragment.isScreenSharing) {
            currentViewModel?.playManager?.clearRemoteStatus()
            currentViewModel?.playManager?.setDistributionStatus(true)
            toolFragment?.hideScreenSharingSyncCount()

            playSyncPanel?.also {
                it.countLabel = getString(R.string.waiting_for_members_format, 0)
            }

            return
        }

        val status = hostFragment
            .screenDistributor
            ?.status

        // Without a status the distribution counts as ready; with one, ready means every receiver
        // is ready.
        status
            ?.also {
                currentViewModel?.playManager?.setDistributionStatus(it.isAllReceiverReadied, makeWaitable)
            }
            ?: run {
                currentViewModel?.playManager?.setDistributionStatus(true)
            }

        // With 5 receivers of which 3 are ready and 2 are preparing, the tool shows 3 of 5 and the
        // panel's waiting label uses 2. With no receivers the count is hidden and the label uses
        // 0.
        status
            ?.takeIf { it.receiverCount > 0 }
            ?.also {
                toolFragment?.showScreenSharingSyncCount(it.readiedCount, it.receiverCount)
                playSyncPanel?.also { panel ->
                    panel.countLabel = getString(R.string.waiting_for_members_format, it.preparingCount)
                }
            }
            ?: run {
                toolFragment?.hideScreenSharingSyncCount()
                playSyncPanel?.also {
                    it.countLabel = getString(R.string.waiting_for_members_format, 0)
                }
            }
    }

    override fun onSubmissionDocumentToolScreenSharingButtonClicked() {
        if (!isResumed) {
            return
        }

        // Toggles sharing. Starting also calls initScreenSharing, so receivers get the full
        // current state at once.
        getHostFragment()
            ?.also { hostFragment ->
                if (hostFragment.isScreenSharing) {
                    hostFragment.stopScreenSharing()
                    return
                }

                hostFragment.startScreenSharing()
                initScreenSharing()
            }
    }

    override fun onSubmissionDocumentToolPopupShowing() {
        pause()
    }

    /**
     * The laser pointer locks the flip view to scaling only, turns off quick scale and starts
     * pointer tracking in the activity. Move buttons and play controls are then recomputed under
     * the new mode.
     */
    override fun onLaserPointerToolStarted() {
        pause()

        isLaserPointerToolEnabled = true
        drateNixActivity?.setPointerPlaying(true)
        drateNixActivity?.setPointerTrackingEnabled(true)

        flipView?.setScaleOnly(true)
        flipView?.disableQuickScale(true)

        updateMoveButtonVisibility(slide?.currentIndex ?: 0)

        updatePlayControlVisibilities()

        drateNixActivity?.makeFullscreenLayoutHideNavigation()
    }

    override fun onLaserPointerToolStopped() {
        isLaserPointerToolEnabled = false

        drateNixActivity?.setPointerTrackingEnabled(false)
        drateNixActivity?.setPointerPlaying(false)

        flipView?.setScaleOnly(false)
        flipView?.disableQuickScale(false)

        // Move buttons are hidden directly because updateMoveButtonVisibility only acts while a
        // draw or laser tool is in the top host.
        previousButton?.visibility = View.GONE
        nextButton?.visibility = View.GONE

        updatePlayControlVisibilities()
    }

    override fun onLaserPointerToolDoneButtonClicked() {
        if (isResumed && ClickBacklash.accept()) {
            handleException {
                backStackManager?.popBackStack()
            }
        }
    }

    override fun onDrawToolStarted() {
        pause()

        // Drawing turns off quick scale. If the trajectory pointer was left on, it also restores
        // scale-only mode and pointer tracking. The draw tool then receives the controller state.
        flipView?.apply {
            disableQuickScale(true)

            annotationController.isDrawEnabled = true
            if (annotationController.isTrajectoryPointerEnabled) {
                setScaleOnly(true)
                drateNixActivity?.setPointerPlaying(true)
                drateNixActivity?.setPointerTrackingEnabled(true)
            }

            (
                childFragmentManager
                    .findFragmentById(R.id.submission_document_frame_top_tool_host)
                    as? DrawToolFragment
                )
                ?.applyState(annotationController)
        }

        updateMoveButtonVisibility(slide?.currentIndex ?: 0)

        updatePlayControlVisibilities()

        drateNixActivity?.makeFullscreenLayoutHideNavigation()
    }

    override fun onDrawToolStopped() {
        drateNixActivity?.setPointerTrackingEnabled(false)
        drateNixActivity?.setPointerPlaying(false)

        // Restores normal gestures, stops drawing and saves the current page's feedback; the move
        // buttons are hidden for the same reason as in onLaserPointerToolStopped.
        flipView?.apply {
            setScaleOnly(false)
            disableQuickScale(false)

            annotationController.isDrawEnabled = false
            feedbackCurrentPage()
        }

        previousButton?.visibility = View.GONE
        nextButton?.visibility = View.GONE

        updatePlayControlVisibilities()
    }

    override fun onDrawToolDoneButtonClick() {
        if (isResumed && ClickBacklash.accept()) {
            handleException {
                backStackManager?.popBackStack()
            }
        }
    }

    override fun onDrawToolPenToolButtonClick(rect: Rect) {
        if (isResumed) {
            handleException {
                flipView?.apply {
                    // The pen button does one of three things: it leaves trajectory-pointer mode
                    // back to the last pen, leaves the eraser back to the last pen, or, if a pen
                    // is already active, opens the palette with the current tool, width and
                    // colour.
                    if (annotationController.isTrajectoryPointerEnabled) {
                        annotationController.isTrajectoryPointerEnabled = false
                        setScaleOnly(false)
                        drateNixActivity?.setPointerTrackingEnabled(false)
                        drateNixActivity?.setPointerPlaying(false)
                        annotationController.restoreLastPenTool()
                    } else if (annotationController.activeInkTool === InkTool.ERASER) {
                        annotationController.restoreLastPenTool()
                    } else {
                        // Only the palette branch checks ClickBacklash, so repeated taps cannot
                        // open several palettes.
                        if (!ClickBacklash.accept()) {
                            return@handleException
                        }

                        val inkTool = annotationController.activeInkTool
                        val baseWidth = annotationController.inkBaseWidth
                        val color = annotationController.inkColor
                        DrawPaletteFragment.create(inkTool, baseWidth, color)
                            .show(childFragmentManager, null)
                    }
                }
            }
        }
    }

    override fun onDrawToolAddButtonClick() {
    }

    override fun onDrawToolEraserButtonClick() {
        if (!isResumed) {
            return
        }
        flipView?.apply {
            // The eraser first leaves trajectory-pointer mode and its pointer tracking, and it
            // does not restore the last pen.
            if (annotationController.isTrajectoryPointerEnabled) {
                annotationController.isTrajectoryPointerEnabled = false
                setScaleOnly(false)
                drateNixActivity?.setPointerTrackingEnabled(false)
                drateNixActivity?.setPointerPlaying(false)
            }

            annotationController.activeInkTool = InkTool.ERASER
        }
    }

    override fun onDrawToolUndoButtonClick() {
        if (!isResumed) {
            return
        }

        flipView
            ?.annotationController
            ?.undo()
    }

    override fun onDrawToolRedoButtonClick() {
        if (!isResumed) {
            return
        }
        flipView
            ?.annotationController
            ?.redo()
    }

    override fun onDrawToolClearButtonClick() {
        if (isResumed && ClickBacklash.accept()) {
            handleException {
                ConfirmClearDrawnDialogFragment()
                    .show(childFragmentManager, null)
            }
        }
    }

    override fun onDrawToolLaserPointerButtonClick() {
        if (!isResumed) {
            return
        }
        flipView?.apply {
            // Toggles trajectory-pointer mode. Turning it off restores the last pen; turning it on
            // locks scaling and starts pointer tracking.
            if (annotationController.isTrajectoryPointerEnabled) {
                annotationController.isTrajectoryPointerEnabled = false
                setScaleOnly(false)
                drateNixActivity?.setPointerTrackingEnabled(false)
                drateNixActivity?.setPointerPlaying(false)
                annotationController.restoreLastPenTool()
            } else {
                annotationController.isTrajectoryPointerEnabled = true
                setScaleOnly(true)
                drateNixActivity?.setPointerPlaying(true)
                drateNixActivity?.setPointerTrackingEnabled(true)
            }
        }
    }

    override fun onDrawToolSendBackButtonClick() {
        if (isResumed) {
            sendBack()
        }
    }

    override fun onDrawPaletteToolsSelected(tool: InkTool, width: Float, color: Int) {
        if (!isResumed) {
            return
        }

        // The tool, width and colour picked in the palette are applied to the annotation
        // controller one by one.
        flipView
            ?.annotationController
            ?.activeInkTool = tool

        flipView
            ?.annotationController
            ?.inkBaseWidth = width

        flipView
            ?.annotationController
            ?.inkColor = color
    }

    override fun onClearDrawnConfirmed() {
        if (!isResumed) {
            return
        }

        // Reached only after the user confirms in ConfirmClearDrawnDialogFragment.
        flipView
            ?.annotationController
            ?.clear()
    }

    @Subscribe
    @Suppress("unused")
    fun onNetworkStatusChanged(event: NetworkConnectEvent) {
        runOnUi {
            if (!isAdded) return@runOnUi

            // Coming back online while nothing is bound retries loading the current document.
            if (event.status.isOnline && slide == null) {
                currentViewModel?.source?.let { source ->
                    currentViewModel?.reloadClips(source)
                }
            }
        }
        // The network status update is posted separately, after the reload check.
        runOnUi(NetworkStatusUpdate(this, event))
    }

    override fun onStandardSendBackSucceeded() {
        context
            ?.getString(R.string.sent_back)
            ?.also { str ->
                drateNixActivity?.showSlideUpThroughMessage(str)
            }
    }

    override fun onStandardSendBackFailed(e: Exception) {
        // Send-back failures are posted to the bus as ExceptionEvent.
        drateNixApp?.busPost(ExceptionEvent(e))
    }

    override fun onQuickSendBackSucceeded() {
        context
            ?.getString(R.string.sent_back)
            ?.also { str ->
                drateNixActivity?.showSlideUpThroughMessage(str)
            }
    }

    override fun onQuickSendBackFailed(e: Exception) {
        drateNixApp?.busPost(ExceptionEvent(e))
    }

    override fun onStandardSendBackSelected() {
        if (!isResumed) {
            return
        }
        // Stores the chosen mode and marks the choice made, so sendBack skips the question next
        // time, then asks for confirmation.
        val preferences = drateNixApp?.preferences
        preferences?.disableQuickSendBack()
        preferences?.saveSendBackWaySelectedFlag(true)

        ConfirmStandardSendBackDialogFragment()
            .show(childFragmentManager, null)
    }

    override fun onQuickSendBackSelected() {
        if (!isResumed) {
            return
        }
        val preferences = drateNixApp?.preferences
        preferences?.enableQuickSendBack()
        preferences?.saveSendBackWaySelectedFlag(true)

        ConfirmQuickSendBackDialogFragment()
            .show(childFragmentManager, null)
    }

    override fun onConfirmStandardSendBackDialogOkButtonClicked() {
        if (!isResumed) {
            return
        }
        // Confirmation opens the send-back dialog for the current author and clips; without them
        // nothing opens.
        val author = currentViewModel?.source?.author ?: return
        val clips = currentViewModel?.value ?: return

        StandardSendBackDialogFragment
            .newInstance(author, clips)
            .show(childFragmentManager, null)
    }

    override fun onConfirmQuickSendBackDialogOkButtonClicked() {
        if (!isResumed) {
            return
        }
        val author = currentViewModel?.source?.author ?: return
        val clips = currentViewModel?.value ?: return

        QuickSendBackDialogFragment
            .newInstance(author, clips)
            .show(childFragmentManager, null)
    }

    @Suppress("unused")
    fun onScreenSharingEvent(event: ScreenSharingEvent) {
        (event.command as? ScreenSharingCommands.Fullscreen)?.also { fullscreen ->
            currentViewModel?.playManager?.setRemoteStatus(
                fullscreen.behavior,
                fullscreen.isPlaying,
                fullscreen.playToken
            )
        }
    }

    /**
     * Each observable notifies its observers through ConcurrentObservable.notifyEach; this
     * fragment owns them and registers through the SlideHost methods.
     */
    internal class SlideObservable : ConcurrentObservable<SlideObserver>() {

        fun notifySlideChanged() {
            notifyEach { it.onSlideChanged() }
        }

        fun notifyCurrentPageChanged(index: Int, currentClip: Clip?) {
            notifyEach { it.onCurrentClipChanged(index, currentClip) }
        }
    }

    internal class PlayStateObservable : ConcurrentObservable<PlayStateObserver>() {

        fun notifyPlayStateChanged(isPlaying: Boolean) {
            notifyEach { it.onPlayStateChanged(isPlaying) }
        }
    }

    internal class PlaybackPositionObservable : ConcurrentObservable<PlaybackPositionObserver>() {

        fun notifyPlaybackPositionChanged() {
            notifyEach { it.onPlaybackPositionChanged() }
        }
    }
}
