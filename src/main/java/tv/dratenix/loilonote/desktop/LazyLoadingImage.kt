/*
 * Loads a bitmap from a LazyLoadingImageSource at a mipmap level chosen from the visible size or
 * client size, and reloads when that size, the viewport state or the source content changes.
 * Loading runs only while the object is both activated and shown. activate and deactivate also
 * control whether the source is observed. Each load goes through promiseGetImage on a scheduler
 * shared by every instance, and both its progress and its completion are applied on the UI thread.
 * There they update the bitmap, displayLevel and errorMessage and fire the on… callbacks. A dirty
 * FrameEvent, set by resetImage and by source notifications, forces a reload even when the level
 * is unchanged.
 */
package tv.dratenix.loilonote.desktop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import tv.dratenix.loilonote.loadErrorToShortMessage
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.utils.FrameEvent
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.Math2D
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapSpec

class LazyLoadingImage(val context: Context) {
    /**
     * UNLOADED follows a reset, LOADING lasts from loadImage until finish, and LOADED or FAILED is
     * the outcome. In the UNLOADED and FAILED states, updateImage starts a load without comparing
     * levels.
     */
    private enum class LoadingStep {
        UNLOADED,
        LOADING,
        LOADED,
        FAILED,
    }


    companion object {
        /**
         * Held in the companion, so loads from all LazyLoadingImage instances are queued on this
         * one scheduler.
         */
        private val THUMBNAIL_SCHEDULER = Scheduler(8)

    }

    /**
     * イメージの取得先
     */
    var source: LazyLoadingImageSource? = null
        set(value) {
            // Assigning the same source keeps the current bitmap and any load that is in flight.
            if (field == value) {
                // 何も行なわない
                return
            }

            // ソース通知を解除する
            unsubscribeSourceEvent()

            // 現在の画像をクリアする
            resetImage()

            // The reset before this assignment cancels the old source's load and clears its
            // bitmap. The reset after it leaves the state UNLOADED and dirty for the new source.
            field = value

            // 現在の画像をクリア（状態を更新）する
            resetImage()

            // When not activated, the source is only stored; activate() subscribes to it and loads
            // it later.
            if (_isActivated) {
                // ソース通知を登録する
                subscribeSourceEvent()

                // 画像のロードを開始する
                updateImage()
            }
        }

    var onShowProgress: ((LazyLoadingImage) -> Unit)? = null

    var onHideProgress: ((LazyLoadingImage) -> Unit)? = null

    var onBitmapChanged: ((LazyLoadingImage) -> Unit)? = null

    var onErrorMessageChanged: ((LazyLoadingImage) -> Unit)? = null

    /**
     * This may be a placeholder bitmap delivered by progress. It is null after a reset or after a
     * failed dirty load.
     */
    val bitmap: Bitmap?
        get() = bitmapAndOrientation?.bitmap

    private var bitmapAndOrientation: BitmapAndOrientation? = null

    /**
     * Set to a message only when a load fails before any non-placeholder level has been shown;
     * otherwise it is null.
     */
    var errorMessage: String? = null

    var isShowing: Boolean = false
        private set

    private var _isActivated: Boolean = false

    private var _inViewport: Boolean = false

    /**
     * Stays null until setVisibleSize is called. While it is null, the client area decides the
     * mipmap level.
     */
    private var visibleSize: PointF? = null

    private var clientWidth: Int = 0

    private var clientHeight: Int = 0

    /**
     * Cancels the load that is in flight; it is null when no load is running.
     */
    private var loadingToken: Canceller? = null

    /**
     * The level of the last non-placeholder bitmap applied. Null means no real image is shown yet,
     * which enables onShowProgress and the error message.
     */
    private var displayLevel: MipmapLevel? = null

    /**
     * The level being loaded. updateImage compares it by identity so that it does not restart a
     * load already heading to the same level.
     */
    private var targetLevel: MipmapLevel? = null

    /**
     * When set, the next updateImage reloads even if displayLevel already equals the wanted level.
     */
    private var isDirtyEvent = FrameEvent()

    private var loadingStep = LoadingStep.UNLOADED

    /**
     * Tracked separately from source so that unsubscribe runs only after a successful
     * registerObserver.
     */
    private var isSourceSubscribed: Boolean = false

    /**
     * アクティベートの状態にする
     *
     * アクティベートされている間はイメージのロードと更新を行なう。
     * 非アクティベート状態に遷移すると実行中のロードをキャンセルし、画像をクリアする。
     */
    fun activate() {
        // アクティベートされていたら何もしない
        if (_isActivated) {
            return
        }

        // Set before updateImage, which returns immediately while not activated.
        _isActivated = true

        // ソース通知を登録する
        subscribeSourceEvent()

        // 画像のロードを開始する
        updateImage()
    }

    /**
     * 非アクティベートの状態にする
     */
    fun deactivate() {
        // アクティベートされていなかったら何もしない
        if (!_isActivated) {
            return
        }

        // Cleared before resetImage, so the reset does not fire onBitmapChanged or
        // onErrorMessageChanged.
        _isActivated = false

        // ソース通知を解除する
        unsubscribeSourceEvent()

        // 現在の画像をクリアする
        resetImage()
    }

    /**
     * 表示状態にする
     */
    fun show() {
        // 既に表示状態の場合は何もしない
        if (isShowing) {
            return
        }

        // Set before updateImage, which returns immediately while not showing.
        isShowing = true

        // デバイスイメージを更新する
        updateImage()
    }

    /**
     * 非表示状態にする
     */
    fun hide() {
        // 既に非表示状態の場合は何もしない
        if (!isShowing) {
            return
        }

        isShowing = false

        // Loads that are in flight or have failed are dropped so the next show starts fresh. A
        // LOADED bitmap is kept while hidden.
        if (loadingStep == LoadingStep.LOADING ||
            loadingStep == LoadingStep.FAILED
        ) {
            resetImage()
        }
    }

    /**
     * コンテンツ用のキャンバスのクライアントサイズを設定する
     *
     * @param width コンテンツ用のキャンバスのクライアント幅
     * @param height コンテンツ用のキャンバスのクライアント高
     */
    fun setClientSize(width: Int, height: Int) {
        // No equality check is made here, so every call re-evaluates the level.
        clientWidth = width
        clientHeight = height

        // デバイスイメージを更新する
        updateImage()
    }

    /**
     * 画像の表示サイズを設定する
     *
     * @param inViewport ビューポート内にある場合、true
     * @param visibleWidth 画像の表示時の幅
     * @param visibleHeight 画像の表示時の高さ
     */
    fun setVisibleSize(inViewport: Boolean, visibleWidth: Float, visibleHeight: Float) {
        // 状態が変化していなければ何もしない
        var size = visibleSize
        // Compared with Math2D.isAlmostZero, so tiny float changes in the size do not restart
        // loading.
        if (size != null &&
            _inViewport == inViewport &&
            Math2D.isAlmostZero(size.x - visibleWidth) &&
            Math2D.isAlmostZero(size.y - visibleHeight)
        ) {
            return
        }

        _inViewport = inViewport
        visibleSize = PointF(visibleWidth, visibleHeight)

        // デバイスイメージを更新する
        updateImage()
    }

    /**
     * Keeps a reference to the caller's PointF, not a copy, so later mutations of it affect the
     * comparison below.
     */
    fun setVisibleSize(inViewport: Boolean, visibleSize: PointF) {
        // 状態が変化していなければ何もしない
        var currentSize = this.visibleSize
        if (currentSize != null &&
            _inViewport == inViewport &&
            Math2D.isAlmostZero(currentSize.x - visibleSize.x) &&
            Math2D.isAlmostZero(currentSize.y - visibleSize.y)
        ) {
            return
        }

        _inViewport = inViewport
        this.visibleSize = visibleSize

        // デバイスイメージを更新する
        updateImage()
    }

    private fun subscribeSourceEvent() {
        // 既に登録されていたら何もしない
        if (isSourceSubscribed) {
            return
        }

        // With a null source the flag stays false, so a later subscribe can still register.
        source?.let {
            it.registerObserver(sourceObserver)
            isSourceSubscribed = true
        }
    }

    private fun unsubscribeSourceEvent() {
        // 登録されていない場合は何もしない
        if (!isSourceSubscribed) {
            return
        }

        // Cleared first so that notifications already queued on the UI thread see false and are
        // ignored.
        isSourceSubscribed = false

        source?.unregisterObserver(sourceObserver)
    }

    private fun updateImage() {
        // アクティベートされていなければ何もしない
        if (!_isActivated) {
            return
        }

        // 画像が表示されていなければ何もしない
        if (!isShowing) {
            return
        }

        // ソースを取得する
        val source = source ?: return

        // 画像が無ければ何もしない
        if (!source.hasImage) {
            return
        }

        // 描画サイズを取得してミップマップレベルを計算する
        val visibleSize = visibleSize
        var level: MipmapLevel
        // Without a visible size, a client size of zero or less means nothing is loaded. For
        // example, an 800x600 client area gives estimate(480000f).
        if (visibleSize == null) {
            if (clientWidth <= 0) {
                return
            }
            if (clientHeight <= 0) {
                return
            }
            level = MipmapSpec.estimate((clientWidth * clientHeight).toFloat())
        } else if (_inViewport) {
            level = MipmapSpec.estimate(visibleSize.x * visibleSize.y)
        } else {
            // ビューポート外の場合は、ミップマップレベルを LEVEL_100 に固定する
            level = MipmapLevel.LEVEL_100
        }

        // For example, LOADED at A with A wanted and not dirty does nothing. LOADING toward B with
        // B wanted skips, because targetLevel === level. LOADED at A with B wanted reloads.
        if (loadingStep == LoadingStep.UNLOADED ||
            loadingStep == LoadingStep.FAILED
        ) {
            loadImage(source, level)
        } else if (
            isDirtyEvent.isSignaled ||
            ((loadingStep != LoadingStep.LOADED ||
                    displayLevel != level) && targetLevel !== level)
        ) {
            loadImage(source, level)
        }
    }

    private fun loadImage(source: LazyLoadingImageSource, level: MipmapLevel) {
        // Only one load may be in flight, because callbacks from a cancelled load are ignored.
        cancelImageLoading()

        // プログレス管理を始める
        if (displayLevel == null) {
            // Progress is shown only when no real bitmap is on screen, so a level change keeps the
            // old image without a spinner.
            this.onShowProgress?.invoke(this)
        }

        targetLevel = level
        loadingStep = LoadingStep.LOADING

        ////////////////////////////////////////
        // ロード処理開始準備

        // ロード開始時点の Dirty 状態を退避する
        var isDirtyImage = isDirtyEvent.isSignaled

        // ソースの変更などで発生した Dirty 状態をここで消化し、
        // ロード中に Dirty 状態に遷移して更新要求が来た場合に必ずロードチェックが行なわれるようにする
        isDirtyEvent.beginFrame()
        // From here on, the captured isDirtyImage, not the event, tells the callbacks whether the
        // current bitmap must be replaced even at the same level.
        isDirtyEvent.endFrame()

        // 処理をサムネイル用のスケジューラに流す
        loadingToken = source
            .promiseGetImage(context, level, displayLevel) { progress ->
                runOnUi {
                    // キャンセルされている場合は何もしない
                    if (progress.cancelToken.isCanceled) {
                        // Callbacks are posted to the UI thread, so a cancel may have happened
                        // after they were queued.
                        return@runOnUi
                    }

                    // Skips progress at the level already displayed, unless the load began dirty.
                    if (!isDirtyImage &&
                        displayLevel == progress.level
                    ) {
                        return@runOnUi
                    }

                    // A placeholder is shown but leaves displayLevel and the dirty flag untouched,
                    // so the real bitmap at that level is still applied.
                    bitmapAndOrientation = progress.bitmapAndOrientation

                    if (!progress.isPlaceholder) {
                        // 表示画像の世代を更新する
                        displayLevel = progress.level

                        // Dirty 状態をリセットする
                        isDirtyImage = false
                    }

                    onBitmapChanged?.invoke(this)
                }
            }
            .finish { result ->
                runOnUi {
                    val outcome = result.asResult()

                    // キャンセルされている場合は何もしない
                    if (outcome.cancelToken.isCanceled) {
                        return@runOnUi
                    }

                    val exception = outcome.exception
                    // On failure the state becomes FAILED, so the next updateImage retries.
                    if (exception != null) {
                        loadingToken = null
                        targetLevel = null
                        loadingStep = LoadingStep.FAILED

                        LoiLog.w("Failed to load image.", exception)

                        // When a real bitmap is already displayed, it stays and no error is
                        // reported.
                        if (displayLevel == null) {
                            errorMessage = context.loadErrorToShortMessage(exception)
                        } else {
                            errorMessage = null
                        }

                        // When dirty and no real bitmap arrived during this load, the displayed
                        // bitmap belongs to stale content, so it is cleared.
                        if (isDirtyImage) {
                            bitmapAndOrientation = null
                            displayLevel = null
                            onBitmapChanged?.invoke(this)
                        }

                        onErrorMessageChanged?.invoke(this)

                        onHideProgress?.invoke(this)
                    } else {
                        // 完了状態に遷移する
                        loadingToken = null
                        targetLevel = null
                        errorMessage = null
                        loadingStep = LoadingStep.LOADED

                        onErrorMessageChanged?.invoke(this)

                        onHideProgress?.invoke(this)
                    }
                }
            }
            .submitOn(THUMBNAIL_SCHEDULER)
    }

    private fun cancelImageLoading() {
        // Cancelling makes the pending callbacks see isCanceled and do nothing.
        loadingToken?.cancel()
        loadingToken = null
    }

    private fun resetImage() {
        cancelImageLoading()

        loadingStep = LoadingStep.UNLOADED
        displayLevel = null
        targetLevel = null
        // Leaves the dirty flag set, so the next load's callbacks replace the bitmap even at a
        // matching level.
        isDirtyEvent.set()

        bitmapAndOrientation = null
        errorMessage = null

        // Callbacks fire only while activated, so deactivate and setting an inactive source stay
        // silent.
        if (_isActivated) {
            onBitmapChanged?.invoke(this)
            onErrorMessageChanged?.invoke(this)
        }
    }

    /**
     * Content updates may arrive on any thread; they are handled on the UI thread by marking the
     * image dirty and re-running updateImage.
     */
    private val sourceObserver: LazyLoadingImageSource.Observer =
        object : LazyLoadingImageSource.Observer {
            override fun onContentUpdated() {
                // UI スレッドで処理する
                runOnUi {
                    // すでに通知が止まっている場合は何もしない。
                    // UI スレッドへ非同期に流しているため、通知の解除後にイベントが届く可能性がある。
                    if (isSourceSubscribed) {
                        // Dirty 状態にしてロードチェックを行なう
                        isDirtyEvent.set()

                        // イメージを更新する
                        updateImage()
                    }
                }
            }
        }
}
