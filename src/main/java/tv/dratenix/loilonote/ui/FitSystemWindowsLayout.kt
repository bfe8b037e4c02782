/*
 * Pads a frame layout so that its content avoids the system bars, and can paint a drawable over
 * that padding. Insets arrive through a ViewCompat listener on API 21 and later, or through
 * fitSystemWindows before that. They are stored in windowInsets and then reduced to the part that
 * overlaps this view, using its position in the window and its last laid-out size. The result is
 * kept in viewInsets, applied as padding, and drawn by draw. In the layout editor, fixed dp values
 * replace real insets, and onMeasure measures a second time after applying them.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.view.ViewCompat
import android.support.v4.view.WindowInsetsCompat
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import tv.dratenix.loilonote.R
import tv.dratenix.promise.kotlin.postOnUi

class FitSystemWindowsLayout : FrameLayout {
    /**
     * Bit flags for the maskPlacement attribute and can be combined with or. For example, 0b0010
     * or 0b1000 = 0b1010 forces both top and bottom padding to 0.
     */
    companion object {
        val MASK_PLACEMENT_NONE   = 0b0000
        val MASK_PLACEMENT_LEFT   = 0b0001
        val MASK_PLACEMENT_TOP    = 0b0010
        val MASK_PLACEMENT_RIGHT  = 0b0100
        val MASK_PLACEMENT_BOTTOM = 0b1000
    }

    /**
     * When true, window insets become padding directly, with no adjustment for where the view
     * sits.
     */
    private var ignoreViewRect = false
    private var insetForeground: Drawable? = null
    private var insetTracking = false
    /**
     * System window insets in pixels, after the insetTracking adjustments.
     */
    private val windowInsets: Rect = Rect()
    /**
     * Padding actually applied to this view. It is also the area that draw paints with
     * insetForeground.
     */
    private val viewInsets: Rect = Rect()
    private var maskPlacement = MASK_PLACEMENT_NONE
    /**
     * Last measured or laid-out size, always stored at origin 0,0. An empty rect means no size is
     * known yet, so the position-based inset math is skipped.
     */
    private val lastLayoutRect: Rect = Rect()
    /**
     * Reused for each strip in draw, so drawing allocates nothing.
     */
    private val tempRect: Rect = Rect()
    private var infoTag: String = ""

    /**
     * A side whose bit is set in maskPlacement always gets 0. Otherwise negative values clamp to
     * 0, for example -28 becomes 0.
     */
    private fun setViewInsetsLeft      (value: Int) { if ((maskPlacement and MASK_PLACEMENT_LEFT  ) == MASK_PLACEMENT_LEFT  ) { viewInsets.left   = 0 } else { viewInsets.left   = Math.max(0, value) } }
    private fun setViewInsetsTop       (value: Int) { if ((maskPlacement and MASK_PLACEMENT_TOP   ) == MASK_PLACEMENT_TOP   ) { viewInsets.top    = 0 } else { viewInsets.top    = Math.max(0, value) } }
    private fun setViewInsetsRight     (value: Int) { if ((maskPlacement and MASK_PLACEMENT_RIGHT ) == MASK_PLACEMENT_RIGHT ) { viewInsets.right  = 0 } else { viewInsets.right  = Math.max(0, value) } }
    private fun setViewInsetsBottom    (value: Int) { if ((maskPlacement and MASK_PLACEMENT_BOTTOM) == MASK_PLACEMENT_BOTTOM) { viewInsets.bottom = 0 } else { viewInsets.bottom = Math.max(0, value) } }

    private val hasViewInsets: Boolean get() = viewInsets.left != 0 || viewInsets.top != 0 || viewInsets.right != 0 || viewInsets.bottom != 0
    private val hasLastLayoutRect: Boolean get() = lastLayoutRect.left < lastLayoutRect.right && lastLayoutRect.top < lastLayoutRect.bottom

    constructor(context: Context?)                                                               : super(context)               { prepareWindowInsets(null, 0            , 0) }
    constructor(context: Context?, attrs: AttributeSet?)                                         : super(context, attrs)        { prepareWindowInsets(attrs, 0           , 0) }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)                      : super(context, attrs, defStyleAttr) { prepareWindowInsets(attrs, defStyleAttr, 0) }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) { prepareWindowInsets(attrs, defStyleAttr, defStyleRes) }

    private fun prepareWindowInsets(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        // Lets children draw into the padded area under the system bars.
        clipToPadding = false

        // スタイルを取得
        val array = this.context.obtainStyledAttributes(attrs, R.styleable.FitSystemWindowsLayout, defStyleAttr, defStyleRes)
        infoTag = array.getString(R.styleable.FitSystemWindowsLayout_infoTag) ?: "UNKNOWN"
        insetForeground = array.getDrawable(R.styleable.FitSystemWindowsLayout_insetForeground)
        insetTracking = array.getBoolean(R.styleable.FitSystemWindowsLayout_insetTracking, false)
        ignoreViewRect = array.getBoolean(R.styleable.FitSystemWindowsLayout_ignoreViewRect, false)
        maskPlacement = array.getInt(R.styleable.FitSystemWindowsLayout_maskPlacement, MASK_PLACEMENT_NONE)

        array.recycle()

        // WindowInsetsの監視
        setWillNotDraw(true)

        // The layout editor delivers no real insets, so fixed values are used there instead.
        if (isInEditMode) {
            applyPaddingInEditMode()
        } else if (Build.VERSION.SDK_INT >= 21) {
            ViewCompat.setOnApplyWindowInsetsListener(this, object : android.support.v4.view.OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(view: View, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat {
                    // insetAbove is false when the window is fullscreen, and insetBelow is false
                    // when navigation is hidden.
                    val insetAbove = view.windowSystemUiVisibility and SYSTEM_UI_FLAG_FULLSCREEN != SYSTEM_UI_FLAG_FULLSCREEN
                    val insetBelow = view.windowSystemUiVisibility and SYSTEM_UI_FLAG_HIDE_NAVIGATION != SYSTEM_UI_FLAG_HIDE_NAVIGATION

                    // Extract insets
                    windowInsets.set(
                            windowInsetsCompat.getSystemWindowInsetLeft(),
                            windowInsetsCompat.getSystemWindowInsetTop(),
                            windowInsetsCompat.getSystemWindowInsetRight(),
                            windowInsetsCompat.getSystemWindowInsetBottom()
                    )

                    // With insetTracking on, hidden bars lose their inset: fullscreen drops the
                    // top, and hidden navigation drops left, right and bottom.
                    if (insetTracking && !insetAbove) {
                        windowInsets.top = 0
                    }

                    if (insetTracking && !insetBelow) {
                        windowInsets.right = 0
                        this@FitSystemWindowsLayout.windowInsets.bottom = 0
                        windowInsets.left = 0
                    }

                    makeWindowInsetsToPadding()

                    // The insets are returned unconsumed, so the framework keeps dispatching them
                    // to children.
                    return windowInsetsCompat
                }
            })
        }
    }

    override fun fitSystemWindows(insets: Rect?): Boolean {
        // This path serves only API levels below 21, where the listener is not installed. Here
        // hidden navigation clears right and bottom.
        if (Build.VERSION.SDK_INT < 21 && !isInEditMode) {
            val insetAbove = (windowSystemUiVisibility and SYSTEM_UI_FLAG_FULLSCREEN) != SYSTEM_UI_FLAG_FULLSCREEN
            val insetBelow = (windowSystemUiVisibility and SYSTEM_UI_FLAG_HIDE_NAVIGATION) != SYSTEM_UI_FLAG_HIDE_NAVIGATION

            insets?.let { windowInsets.set(it) }

            if (insetTracking && !insetAbove) {
                windowInsets.top = 0
            }

            if (insetTracking && !insetBelow) {
                windowInsets.right = 0
                windowInsets.bottom = 0
            }

            makeWindowInsetsToPadding()
        }

        // The result of super is passed on unchanged. This override only records the insets.
        return super.fitSystemWindows(insets)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Asks for a fresh inset dispatch on each attach, so the listener runs again for the new
        // window.
        ViewCompat.requestApplyInsets(this)

        // Lets invalidations from the drawable reach this view. The callback is cleared on detach.
        insetForeground?.callback = this
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        insetForeground?.callback = null
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        // Nothing is painted unless there is padding and a foreground drawable.
        if (!hasViewInsets || insetForeground == null) {
            return
        }

        canvas?.let {
            val count = it.save()
            try {
                val width = width
                val height = height

                // Translating by the scroll offset keeps the strips fixed at the view's edges
                // while content scrolls.
                it.translate(scrollX.toFloat(), scrollY.toFloat())

                // 上部
                tempRect.set(0, 0, width, viewInsets.top)
                insetForeground?.bounds = tempRect
                insetForeground?.draw(canvas)

                // 下部
                tempRect.set(0, height - viewInsets.bottom, width, height)
                insetForeground?.bounds = tempRect
                insetForeground?.draw(canvas)

                // 左部
                tempRect.set(0, viewInsets.top, viewInsets.left, height - viewInsets.bottom)
                insetForeground?.bounds = tempRect
                insetForeground?.draw(canvas)

                // 右部
                tempRect.set(
                        width - viewInsets.right,
                        viewInsets.top,
                        width,
                        height - viewInsets.bottom
                )
                insetForeground?.bounds = tempRect
                insetForeground?.draw(canvas)
            } finally {
                it.restoreToCount(count)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // 編集モードで再計測を行う
        if (isInEditMode && (!hasLastLayoutRect || lastLayoutRect.left != 0 || lastLayoutRect.top != 0 || lastLayoutRect.right != measuredWidth || lastLayoutRect.bottom != measuredHeight)) {
            lastLayoutRect.apply {
                left = 0
                top = 0
                right = measuredWidth
                bottom = measuredHeight
            }

            // The padding changed after the first measure, so children are measured again against
            // the new padding.
            if (!ignoreViewRect && hasLastLayoutRect) {
                applyPaddingInEditMode()
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val layoutWidth = right - left
        val layoutHeight = bottom - top

        // 変更があれば矩形をコピー
        if (!isInEditMode && (!hasLastLayoutRect || lastLayoutRect.left != 0 || lastLayoutRect.top != 0 || lastLayoutRect.right != layoutWidth || lastLayoutRect.bottom != layoutHeight)) {
            lastLayoutRect.apply {
                this.left = 0
                this.top = 0
                this.right = layoutWidth
                this.bottom = layoutHeight
            }

            if (!ignoreViewRect && hasLastLayoutRect && !isInEditMode) {
                // The padding update goes through postOnUi instead of running inside onLayout,
                // because makeWindowInsetsToPadding calls setPadding, which requests another
                // layout.
                postOnUi({ makeWindowInsetsToPadding() })
            }
        }

        super.onLayout(changed, left, top, right, bottom)
    }

    private fun applyViewInsetsToPadding() {
        setPadding(viewInsets.left, viewInsets.top, viewInsets.right, viewInsets.bottom)
        setWillNotDraw(!hasViewInsets || insetForeground == null)
        ViewCompat.postInvalidateOnAnimation(this)
    }

    /**
     * Keeps only the part of each inset that overlaps this view. Example: top inset 72 and view
     * top at 100 gives 72 - 100, which clamps to 0. Screen height 1920, view top 100 and height
     * 1700 give a distance of 120 below the view, so a bottom inset of 144 leaves 24.
     */
    private fun makeWindowInsetsToPadding() {
        if (ignoreViewRect) {
            setViewInsetsLeft(windowInsets.left)
            setViewInsetsTop(windowInsets.top)
            setViewInsetsRight(windowInsets.right)
            setViewInsetsBottom(windowInsets.bottom)
        } else if (hasLastLayoutRect) {
            val resources = resources

            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels

            getLocationInWindow(tempLocationInWindow)

            val viewLeft = tempLocationInWindow[0] + lastLayoutRect.left
            val viewTop = tempLocationInWindow[1] + lastLayoutRect.top
            val viewWidth = lastLayoutRect.width()
            val viewHeight = lastLayoutRect.height()

            val viewRight = Math.max(0, screenWidth - (viewLeft + viewWidth))
            val viewBottom = Math.max(0, screenHeight - (viewTop + viewHeight))

            setViewInsetsLeft(windowInsets.left - viewLeft)
            setViewInsetsTop(windowInsets.top - viewTop)
            setViewInsetsRight(windowInsets.right - viewRight)
            setViewInsetsBottom(windowInsets.bottom - viewBottom)
        } else {
            // Without a known size, the padding is left as it is.
            return
        }

        applyViewInsetsToPadding()
    }

    private fun applyPaddingInEditMode() {
        if (!isInEditMode) {
            return
        }

        if (ignoreViewRect) {
            val resources = resources

            // dp converted to pixels: with density 2.0 these are 96 and 48.
            val insetLandscapeRight = Math.round(48 * resources.displayMetrics.density)
            val insetBottom = Math.round(24 * resources.displayMetrics.density)

            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Phone-sized landscape, with smallest width under 768 dp, gets top and right
                // padding. Every other case gets top and bottom padding.
                if (resources.configuration.smallestScreenWidthDp < 768) {
                    setViewInsetsLeft(0)
                    setViewInsetsTop(insetBottom)
                    setViewInsetsRight(insetLandscapeRight)
                    setViewInsetsBottom(0)
                    applyViewInsetsToPadding()
                    return
                }
            }

            setViewInsetsLeft(0)
            setViewInsetsTop(insetBottom)
            setViewInsetsRight(0)
            setViewInsetsBottom(insetLandscapeRight)
        } else if (hasLastLayoutRect) {
            val resources = resources

            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels

            getLocationInWindow(tempLocationInWindow)

            val viewLeft = tempLocationInWindow[0] + lastLayoutRect.left
            val viewTop = tempLocationInWindow[1] + lastLayoutRect.top
            val viewWidth = lastLayoutRect.width()
            val viewHeight = lastLayoutRect.height()

            val viewRight = Math.max(0, screenWidth - (viewLeft + viewWidth))
            val viewBottom = Math.max(0, screenHeight - (viewTop + viewHeight))

            val insetLandscapeRight = Math.round(48 * resources.displayMetrics.density)
            val insetBottom = Math.round(24 * resources.displayMetrics.density)

            // Same fixed values as above, minus how far the view already sits from the top, right
            // or bottom edge.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setViewInsetsLeft(0)
                setViewInsetsTop(insetBottom - viewTop)
                setViewInsetsRight(insetLandscapeRight - viewRight)
                setViewInsetsBottom(0)
            } else {
                setViewInsetsLeft(0)
                setViewInsetsTop(insetBottom - viewTop)
                setViewInsetsRight(0)
                setViewInsetsBottom(insetLandscapeRight - viewBottom)
            }
        } else {
            return
        }

        applyViewInsetsToPadding()
    }

    // 再利用
    private val tempLocationInWindow = intArrayOf(0, 0)
}
