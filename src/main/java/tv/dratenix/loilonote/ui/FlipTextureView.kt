/*
 * A TextureView that hosts a GLFlipTextureViewController: it hands the controller its surface
 * texture, touch events and generic-motion events, and most public members simply forward to it.
 * The view also owns two DrawControllers (drawing and annotation) and a PlayController, and passes
 * all three to every page source once a FlipViewSource is set. The layout logic turns either the
 * system window insets or a target screen aspect ratio into a content padding stored in the flip
 * controller, and calls onLaidOut when that padding changes. Saving state collects the aspect
 * ratio and the state of all three stateful controllers into SavedState; restoring writes them
 * back and then requests a layout so the padding is recomputed.
 */
package tv.dratenix.loilonote.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import kotlin.jvm.JvmField
import kotlin.math.max
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.errorToMessage
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.gl.layers.GLContentPaddingFillLayer
import tv.dratenix.rendering.gl.views.GLFlipTextureViewController
import tv.dratenix.rendering.ink.InkTool
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.ErrorStringer
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.rendering.views.FlipPageSourceAdapter
import tv.dratenix.rendering.views.FlipViewController
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.CenterAndScale
import tv.dratenix.utils.Math2D
import tv.dratenix.utils.ScaleTranslation

/**
 * [GLFlipTextureViewController] を保有する [TextureView]
 */
class FlipTextureView : TextureView {

    /**
     * Packs the three values of the controller's index-changing callback into one object, so
     * setOnCurrentIndexChangingListener can pass them to a Kotlin lambda as a single argument.
     */
    class CurrentIndexChangingArgs(val prevIndex: Int, val nextIndex: Int, val isCancelable: Boolean)

    class CurrentIndexChangedArgs(val prevIndex: Int, val nextIndex: Int)

    class TouchUpArgs(val nextIndex: Int)

    /**
     * Reading and writing both go straight to the flip controller. The setter uses the
     * one-argument controller call, while setCurrentPageIndex(at, suspendAnimation) lets the
     * caller choose whether the change animates.
     */
    var currentPageIndex: Int
        get() = flipController.getCurrentPageIndex()
        set(value) { flipController.setCurrentPageIndex(value) }

    fun setCurrentPageIndex(at: Int, suspendAnimation: Boolean) {
        flipController.setCurrentPageIndex(at, suspendAnimation)
    }

    /**
     * Counts pages through the flip controller, which reads them from the adapter installed by
     * setSource, not from the FlipViewSource directly.
     */
    val pageCount: Int
        get() = flipController.getPageCount()

    /**
     * This and the next three document-switch calls only forward to the flip controller.
     */
    fun onPreviousDocumentGot() {
        flipController.onPreviousDocumentGot()
    }

    fun onFlipToPreviousDocument() {
        flipController.onFlipToPreviousDocument()
    }

    fun onNextDocumentGot() {
        flipController.onNextDocumentGot()
    }

    fun onFlipToNextDocument() {
        flipController.onFlipToNextDocument()
    }

    /*
     * FlipTextureView はステートを管理します。
     */
    private val flipController: GLFlipTextureViewController =
            GLFlipTextureViewController(context, ErrorStringer { context, error -> context.errorToMessage(error) })
                    .apply { setBackColor(ContextCompat.getColor(context, R.color.desktop_background)) }

    /*
     * 描画系のプログラムもここがイニシアチブをとります。
     */
    val drawController: DrawController = DrawController()
    /**
     * A second DrawController, separate from drawController, preset to the highlighter tool with
     * fully opaque red ink (alpha 0xff, RGB 209, 46, 31). Its state is saved and restored on its
     * own as annotationState.
     */
    val annotationController: DrawController = DrawController().apply {
        setActiveInkTool(InkTool.HIGHLIGHTER)
        setInkColor(Color.argb(0xff, 209, 46, 31))
    }

    /*
     * 動画再生系のプログラムもここがイニシアチブをとります。
     */
    val playController: PlayController = PlayController()

    /**
     * Forwards unchanged to the flip controller.
     */
    fun feedbackCurrentPage() {
        flipController.feedbackCurrentPage()
    }

    /**
     * [FlipTextureView] 内にあるステートは保存可能です。
     */
    class SavedState : BaseSavedState {
        /**
         * NaN means no target ratio has been set. makeScreenAspectRatioToPadding treats NaN as
         * invalid and clears the padding.
         */
        var screenAspectRatioWidth: Float = Float.NaN
        var screenAspectRatioHeight: Float = Float.NaN
        var flipState: Bundle? = null
        var drawState: Bundle? = null
        var annotationState: Bundle? = null

        constructor(superState: Parcelable?) : super(superState)

        /**
         * Reads in the same order writeToParcel writes: two floats, then the flip, draw and
         * annotation bundles. Changing the order on one side breaks the other. A null parcel
         * leaves both ratios at NaN and all bundles null.
         */
        constructor(source: Parcel?) : super(source) {
            screenAspectRatioWidth = source?.readFloat() ?: Float.NaN
            screenAspectRatioHeight = source?.readFloat() ?: Float.NaN
            flipState = source?.readBundle(javaClass.classLoader)
            drawState = source?.readBundle(javaClass.classLoader)
            annotationState = source?.readBundle(javaClass.classLoader)
        }

        /**
         * The superclass state is written first, so the fields follow it in the parcel, matching
         * the constructor above.
         */
        override fun writeToParcel(out: Parcel?, flags: Int) {
            super.writeToParcel(out, flags)
            out?.writeFloat(screenAspectRatioWidth)
            out?.writeFloat(screenAspectRatioHeight)
            out?.writeBundle(flipState)
            out?.writeBundle(drawState)
            out?.writeBundle(annotationState)
        }

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel?): SavedState = SavedState(source)

                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
            }
        }
    }

    // FlipViewSource を設定することで、データ管理ができます。
    fun setSource(flipViewSource: FlipViewSource?) {
        // A null source removes the adapter from the flip controller.
        if (flipViewSource == null) {
            flipController.setPageSourceAdapter(null)
        } else {
            // The adapter wraps the FlipViewSource and injects this view's context and its play,
            // draw and annotation controllers into every page-source request, so all pages share
            // those three controllers.
            flipController.setPageSourceAdapter(object : FlipPageSourceAdapter<FlipPageSource<GLSprite>> {
                override fun getPageCount(): Int = flipViewSource.pageCount
                override fun getPageIdAt(position: Int): String? = flipViewSource.getPageIdAt(position)
                override fun getPageIndexBy(id: String?): Int = flipViewSource.getPageIndexBy(id)
                override fun getPageSourceAt(position: Int): FlipPageSource<GLSprite>? = flipViewSource.getPageSourceAt(context, position, playController, drawController, annotationController)
                override fun selectPageAt(position: Int) = flipViewSource.selectPageAt(position)
                override fun getPrevDocTopPageSource(): FlipPageSource<GLSprite>? = flipViewSource.getPrevDocTopPageSource(context, playController, drawController, annotationController)
                override fun getNextDocTopPageSource(): FlipPageSource<GLSprite>? = flipViewSource.getNextDocTopPageSource(context, playController, drawController, annotationController)
            })
        }
    }

    // 以下重なった WindowInset を Padding として処理します

    /**
     * true の間はビューの位置を考慮せず WindowInset をそのまま Padding にする
     */
    private var ignoreViewRect = true

    /**
     * true の場合は WindowInset の代わりに画面アスペクト比から Padding を求める
     */
    private var disableWindowInsets = false

    /**
     * Set from the layout attribute. When true, setUp tells the controller to crop to the content
     * padding and adds a black padding-fill layer.
     */
    private var cropToContentPadding = false

    /**
     * システムから受け取った WindowInset
     */
    private val windowInsets: Rect = Rect()

    /**
     * このビューに掛かる Inset
     */
    private val viewInsets = Rect()

    /**
     * onLayout で最後に受け取ったレイアウト位置
     */
    private val lastLayoutRect = Rect()

    /**
     * WindowInset の上下に追加する量
     */
    private var windowInsetExtensionTop = 0
    private var windowInsetExtensionBottom = 0
    /**
     * An all-zero rect counts as "not laid out yet", so a real layout at (0, 0, 0, 0) also reads
     * as no layout.
     */
    private val hasLastLayoutRect: Boolean
        get() = lastLayoutRect.left != 0 || lastLayoutRect.top != 0
                || lastLayoutRect.right != 0 || lastLayoutRect.bottom != 0

    /**
     * Reused as the output buffer for getLocationInWindow, so no array is allocated on each call.
     */
    private val tempLocationInWindow = intArrayOf(0, 0)

    private var screenAspectRatioWidth = Float.NaN
    private var screenAspectRatioHeight = Float.NaN

    /**
     * Stores the ratio only when either component differs beyond Math2D's almost-zero tolerance.
     * It requests a layout only when window insets are disabled, because only that mode turns the
     * ratio into padding (in onLayout).
     */
    fun keepScreenAspectRatio(targetWidth: Float, targetHeight: Float) {
        if (!Math2D.isAlmostZero(screenAspectRatioWidth - targetWidth) || !Math2D.isAlmostZero(screenAspectRatioHeight - targetHeight)) {
            screenAspectRatioWidth = targetWidth
            screenAspectRatioHeight = targetHeight
            if (disableWindowInsets) {
                requestLayout()
            }
        }
    }

    /**
     * Reads the padding the controller currently holds. It is written only by the two padding
     * routines below.
     */
    val contentPadding: Rect
        get() {
            return flipController.getContentPadding()
        }

    /**
     * レイアウトやコンテンツの Padding が変わったときに呼ばれる
     */
    var onLaidOut: ((FlipTextureView) -> Unit)? = null

    /**
     * Every constructor funnels into setUp, passing 0 for any style argument it lacks.
     */
    constructor(context: Context?) : super(context) {
        setUp(null, 0, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setUp(attrs, 0, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setUp(attrs, defStyleAttr, 0)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setUp(attrs, defStyleAttr, defStyleRes)
    }

    private fun setUp(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        // Attributes are read before the listeners are installed, because the insets branch below
        // depends on disableWindowInsets.
        val array = context.obtainStyledAttributes(attrs, R.styleable.FlipTextureView, defStyleAttr, defStyleRes)
        disableWindowInsets = array.getBoolean(R.styleable.FlipTextureView_disableWindowInsets, false)
        cropToContentPadding = array.getBoolean(R.styleable.FlipTextureView_cropToContentPadding, false)
        windowInsetExtensionTop = array.getDimensionPixelSize(R.styleable.FlipTextureView_windowInsetExtensionTop, 0)
        windowInsetExtensionBottom = array.getDimensionPixelSize(R.styleable.FlipTextureView_windowInsetExtensionBottom, 0)
        array.recycle()

        // Cropping and the black fill layer are added only when the attribute is true; a false
        // value leaves the controller's default.
        if (cropToContentPadding) {
            flipController.setCropToContentPadding(cropToContentPadding)
            flipController.addLayer(GLContentPaddingFillLayer(Color.BLACK))
        }

        // The controller becomes the surface, touch and generic-motion listener. recycle clears
        // these same three hooks.
        surfaceTextureListener = flipController
        setOnTouchListener(flipController)
        setOnGenericMotionListener(flipController)

        // On Lollipop and later, insets arrive through this listener. Older versions use
        // fitSystemWindows instead, and disabling window insets skips both.
        if (!disableWindowInsets && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                var statusBarVisible = true
                @SuppressLint("WrongConstant")
                if (v.windowSystemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN == View.SYSTEM_UI_FLAG_FULLSCREEN) {
                    statusBarVisible = false
                }

                var navigationBarVisible = true
                @SuppressLint("WrongConstant")
                if (v.windowSystemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                    navigationBarVisible = false
                }

                // Example: a system top inset of 24 px with windowInsetExtensionTop 8 gives top
                // 32. If the fullscreen flag is set, top becomes 0. If the navigation bar is
                // hidden, left, right and bottom all become 0.
                windowInsets.apply {
                    left = insets.systemWindowInsetLeft
                    top = insets.systemWindowInsetTop + windowInsetExtensionTop
                    right = insets.systemWindowInsetRight
                    bottom = insets.systemWindowInsetBottom + windowInsetExtensionBottom
                    if (!statusBarVisible) top = 0
                    if (!navigationBarVisible) {
                        bottom = 0
                        right = 0
                        left = 0
                    }
                }

                makeWindowInsetsToPadding()
                // The insets are returned without being consumed.
                insets
            }
        }
    }

    override fun fitSystemWindows(insets: Rect?): Boolean {
        if (!disableWindowInsets && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            var statusBarVisible = true
            @SuppressLint("WrongConstant")
            if (windowSystemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN == View.SYSTEM_UI_FLAG_FULLSCREEN) {
                statusBarVisible = false
            }

            var navigationBarVisible = true
            @SuppressLint("WrongConstant")
            if (windowSystemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                navigationBarVisible = false
            }

            // If the insets are null, windowInsets keeps its previous values, but the visibility
            // zeroing below still applies.
            insets?.let {
                windowInsets.apply {
                    left = it.left
                    top = it.top + windowInsetExtensionTop
                    right = it.right
                    bottom = it.bottom + windowInsetExtensionBottom
                }
            }
            if (!statusBarVisible) windowInsets.top = 0
            if (!navigationBarVisible) {
                windowInsets.bottom = 0
                windowInsets.right = 0
            }

            makeWindowInsetsToPadding()
        }

        // The result of the superclass method is always returned, whether or not this view handled
        // the insets.
        return super.fitSystemWindows(insets)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Asking for insets on attach makes the listener above run for the new window, so the
        // padding is set before the first frame.
        ViewCompat.requestApplyInsets(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The layout rect is updated only when the bounds actually change, so repeated layouts
        // with the same bounds skip the overlap recalculation.
        if (!hasLastLayoutRect || lastLayoutRect.left != left || lastLayoutRect.top != top
                || lastLayoutRect.right != right || lastLayoutRect.bottom != bottom) {
            lastLayoutRect.apply {
                this.left = left
                this.top = top
                this.right = right
                this.bottom = bottom
            }

            // Recomputing padding from the view position needs ignoreViewRect to be false and a
            // non-zero layout rect, and it is skipped in the layout editor.
            if (!disableWindowInsets && !ignoreViewRect && hasLastLayoutRect && !isInEditMode) {
                makeWindowInsetsToPadding()
            }
        }

        // In aspect-ratio mode the padding is recomputed on every layout, because it depends on
        // the current width and height.
        if (disableWindowInsets) {
            makeScreenAspectRatioToPadding()
        }

        // Called after every layout, not just when the padding changes.
        onLaidOut?.invoke(this)
    }

    private fun makeScreenAspectRatioToPadding() {
        // A ratio that is NaN, infinite or near zero clears any non-zero padding. The callback
        // fires only if the view has already been laid out.
        if (Math2D.isNanOrInfiniteOrAlmostZero(screenAspectRatioWidth) || Math2D.isNanOrInfiniteOrAlmostZero(screenAspectRatioHeight)) {
            val cur = flipController.getContentPadding()
            if (cur.left > 0 || cur.top > 0 || cur.right > 0 || cur.bottom > 0) {
                flipController.setContentPadding(Rect())
                if (isLaidOut) {
                    onLaidOut?.invoke(this)
                }
            }
            return
        }

        // Math2D.uniformRect fills screenTargetRect from the ratio and the view bounds, and the
        // padding is the gap on each side. Example: a target rect of (0, 100, 1080, 1700) in a
        // 1080×1800 view gives padding (0, 100, 0, 100).
        Math2D.uniformRect(screenAspectRatioWidth, screenAspectRatioHeight,
                0f, 0f, width.toFloat(), height.toFloat(), screenTargetRect)

        // Each side is rounded and clamped at 0, so a target rect that reaches past the view edges
        // gives zero padding on that side rather than a negative value.
        val newPadding = Rect(
                max(0, Math.round(screenTargetRect.left)),
                max(0, Math.round(screenTargetRect.top)),
                max(0, Math.round(width - screenTargetRect.right)),
                max(0, Math.round(height - screenTargetRect.bottom)))

        // Rect compares by value, so the controller is updated and onLaidOut fires only on a real
        // change. Before the first layout, the update is stored but not announced.
        if (flipController.getContentPadding() != newPadding) {
            flipController.setContentPadding(newPadding)
            if (isLaidOut) {
                onLaidOut?.invoke(this)
            }
        }
    }

    /**
     * Reused output buffer for uniformRect.
     */
    private val screenTargetRect = RectF()

    /**
     * WindowInset のうちこのビューに重なる分を Padding に変換します
     */
    private fun makeWindowInsetsToPadding() {
        // Here the window insets become the padding directly, with each side clamped at 0,
        // whatever the view's position.
        if (ignoreViewRect) {
            viewInsets.left = max(0, windowInsets.left)
            viewInsets.top = max(0, windowInsets.top)
            viewInsets.right = max(0, windowInsets.right)
            viewInsets.bottom = max(0, windowInsets.bottom)

            val newPadding = Rect(viewInsets)
            if (flipController.getContentPadding() != newPadding) {
                flipController.setContentPadding(newPadding)
                if (isLaidOut) {
                    onLaidOut?.invoke(this)
                }
            }

            return
        }

        // Without a recorded layout the view's overlap with the insets cannot be computed, so the
        // current padding is kept.
        if (!hasLastLayoutRect) {
            return
        }

        /*
         * ディスプレイの寸法
         */
        val displayWidth = resources.displayMetrics.widthPixels
        val displayHeight = resources.displayMetrics.heightPixels

        getLocationInWindow(tempLocationInWindow)

        /*
         * このビューの方形
         */
        val thisX = tempLocationInWindow[0] + lastLayoutRect.left
        val thisY = tempLocationInWindow[1] + lastLayoutRect.top
        val thisWidth = lastLayoutRect.width()
        val thisHeight = lastLayoutRect.height()

        LoiLog.d("displayMetrics=" +
                "(" + displayWidth + ", " + displayHeight + ")" +
                ", thisRect=(" + thisX + ", " + thisY + " - " + thisWidth + ", " + thisHeight + ")" +
                ", insets=(" + windowInsets + ")"
        )

        // Only the part of each inset that overlaps this view becomes padding. Example: on a
        // 1080×1920 display, a view at y 0 with height 1800 leaves 120 px below it. A bottom inset
        // of 126 then gives bottom padding 6, and a top inset of 63 gives top padding 63.
        viewInsets.left = max(0, windowInsets.left - thisX)
        viewInsets.top = max(0, windowInsets.top - thisY)
        val thisRightInset = max(0, displayWidth - (thisX + thisWidth))
        val thisBottomInset = max(0, displayHeight - (thisY + thisHeight))
        viewInsets.right = max(0, windowInsets.right - thisRightInset)
        viewInsets.bottom = max(0, windowInsets.bottom - thisBottomInset)

        LoiLog.d("${viewInsets.left}, ${viewInsets.top}, ${viewInsets.right}, ${viewInsets.bottom}")

        val newPadding = Rect(viewInsets)
        if (flipController.getContentPadding() != newPadding) {
            flipController.setContentPadding(Rect(viewInsets))
            if (isLaidOut) {
                onLaidOut?.invoke(this)
            }
        }
    }

    /**
     * Saves the ratio plus the flip, draw and annotation controller states alongside the
     * superclass state.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val state = SavedState(super.onSaveInstanceState())
        state.apply {
            screenAspectRatioWidth = this@FlipTextureView.screenAspectRatioWidth
            screenAspectRatioHeight = this@FlipTextureView.screenAspectRatioHeight
            flipState = flipController.saveState()
            drawState = drawController.saveState()
            annotationState = annotationController.saveState()
        }
        return state
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Any state that is not a SavedState goes to the superclass unchanged, and nothing in this
        // view is restored.
        val ss = state as? SavedState ?: run {
            super.onRestoreInstanceState(state)
            return
        }

        super.onRestoreInstanceState(ss.superState)

        screenAspectRatioWidth = ss.screenAspectRatioWidth
        screenAspectRatioHeight = ss.screenAspectRatioHeight

        // The draw and annotation controllers are restored before the flip controller.
        // requestLayout then lets onLayout apply the restored aspect ratio.
        drawController.restoreState(ss.drawState)
        annotationController.restoreState(ss.annotationState)
        flipController.restoreState(ss.flipState)

        requestLayout()
    }

    /**
     * The Boolean returned by the callback goes back to the controller, which receives
     * isCancelable so the callback knows whether it may refuse the change. Each setter below
     * replaces the controller's single listener of that kind with an adapter that passes this
     * view.
     */
    fun setOnCurrentIndexChangingListener(callback: (FlipTextureView, CurrentIndexChangingArgs) -> Boolean) {
        flipController.setOnCurrentIndexChangingListener(object : FlipViewController.OnCurrentIndexChangingListener {
            override fun onFlipViewCurrentIndexChanging(prevIndex: Int, nextIndex: Int, isCancelable: Boolean): Boolean {
                return callback.invoke(this@FlipTextureView, CurrentIndexChangingArgs(prevIndex, nextIndex, isCancelable))
            }
        })
    }

    fun setOnCurrentIndexChangedListener(callback: (FlipTextureView, CurrentIndexChangedArgs) -> Unit) {
        flipController.setOnCurrentIndexChangedListener(object : FlipViewController.OnCurrentIndexChangedListener {
            override fun onFlipViewCurrentIndexChanged(prevIndex: Int, nextIndex: Int) {
                callback.invoke(this@FlipTextureView, CurrentIndexChangedArgs(prevIndex, nextIndex))
            }
        })
    }

    fun setOnCurrentPageTransformChangedListener(callback: (FlipTextureView) -> Unit) {
        flipController.setOnCurrentPageTransformChangedListener(object : FlipViewController.OnCurrentPageTransformChangedListener {
            override fun onFlipViewCurrentPageTransformChanged() {
                callback.invoke(this@FlipTextureView)
            }
        })
    }

    /**
     * The callback's Boolean result is returned to the controller unchanged; the scroll listener
     * below does the same.
     */
    fun setOnSingleTapUpListener(callback: (FlipTextureView, MotionEvent) -> Boolean) {
        flipController.setOnSingleTapUpListener(object : FlipViewController.OnSingleTapUpListener {
            override fun onFlipViewSingleTapUp(event: MotionEvent): Boolean = callback.invoke(this@FlipTextureView, event)
        })
    }

    fun setOnScrollListener(callback: (FlipTextureView, MotionEvent) -> Boolean) {
        flipController.setOnScrollListener(object : FlipViewController.OnScrollListener {
            override fun onFlipViewScroll(event: MotionEvent): Boolean = callback.invoke(this@FlipTextureView, event)
        })
    }

    fun setOnTouchUpListener(callback: (FlipTextureView, TouchUpArgs) -> Unit) {
        flipController.setOnTouchUpListener(object : FlipViewController.OnTouchUpListener {
            override fun onFlipTouchUp(nextIndex: Int) {
                callback.invoke(this@FlipTextureView, TouchUpArgs(nextIndex))
            }
        })
    }

    fun setOnDisplayStateChangedListener(callback: (FlipTextureView, Boolean) -> Unit) {
        flipController.setOnDisplayStateChangedListener(object : FlipViewController.OnDisplayStateChangedListener {
            override fun onDisplayStateChanged(displayed: Boolean) {
                callback.invoke(this@FlipTextureView, displayed)
            }
        })
    }

    /**
     * Both lambdas are invoked when the controller asks whether to switch documents, and their
     * Boolean results are returned to it.
     */
    fun setDocumentFlipTrigger(prevDocTrigger: () -> Boolean, nextDocTrigger: () -> Boolean) {
        flipController.setDocumentFlipTrigger(object : FlipViewController.DocumentFlipTrigger {
            override fun fireFlipToPreviousDocument(): Boolean = prevDocTrigger.invoke()

            override fun fireFlipToNextDocument(): Boolean = nextDocTrigger.invoke()
        })
    }

    /**
     * The callback runs from the controller's onEndFrame.
     */
    fun setOnFrameCycleOneShotListener(callback: () -> Unit) {
        flipController.setOnFrameCycleOneShotListener(object : FlipViewController.OnFrameCycleListener {
            override fun onEndFrame() {
                callback.invoke()
            }
        })
    }

    /**
     * Invalidates the GL controller's rendering rather than calling View.invalidate.
     */
    fun invalidateTexture() {
        flipController.invalidate()
    }

    /**
     * Both queries forward testIndex and may return null, as the controller decides.
     */
    fun getCurrentPageZoom(testIndex: Int): CenterAndScale? = flipController.getCurrentPageZoom(testIndex)
    fun getCurrentPageTransform(testIndex: Int): ScaleTranslation? = flipController.getCurrentPageTransform(testIndex)

    /**
     * The three hooks installed in setUp are detached before the controller is recycled, so this
     * view stops forwarding surface and touch events to it.
     */
    fun recycle() {
        surfaceTextureListener = null
        setOnTouchListener(null)
        setOnGenericMotionListener(null)
        flipController.recycle()
    }

    /**
     * Returns the controller's result unchanged.
     */
    fun moveNext(suspendAnimation: Boolean): Boolean = flipController.moveNext(suspendAnimation)

    fun setScaleOnly(value: Boolean) {
        flipController.setScaleOnly(value)
    }

    fun disableQuickScale(value: Boolean) {
        flipController.disableQuickScale(value)
    }
}
