/*
 * Displays a set of flip-able pages on a SurfaceView and routes their touch, surface lifecycle,
 * content padding, state saving and listeners to one GLFlipSurfaceViewController. setUp reads two
 * XML inset extensions, registers the controller as surface callback and touch listener, and
 * installs a window-insets listener on Lollipop and later; older versions go through
 * fitSystemWindows instead. Both inset paths fill windowInsets and then call
 * makeWindowInsetsToPadding, which turns them into content padding for the controller. setSource
 * wraps a FlipViewSource in an adapter that hands the shared play, draw and annotation controllers
 * to every page source it builds. recycle undoes the registrations made in setUp.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.support.v4.view.OnApplyWindowInsetsListener
import android.support.v4.view.ViewCompat
import android.support.v4.view.WindowInsetsCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.errorToMessage
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.gl.views.GLFlipSurfaceViewController
import tv.dratenix.rendering.ink.InkTool
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.ErrorStringer
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.rendering.views.FlipPageSourceAdapter
import tv.dratenix.rendering.views.FlipViewController
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.CenterAndScale
import tv.dratenix.utils.ScaleTranslation

@Suppress("unused")
class FlipSurfaceView: SurfaceView {
    companion object {
        /**
         * Bundle keys for the super state and for each controller's own state Bundle, written in
         * onSaveInstanceState and read in onRestoreInstanceState.
         */
        val SUPER_STATE_TAG = createTag(this, "super_state")
        val FLIP_CONTROLLER_TAG = createTag(this, "flip_controller")
        val DRAW_CONTROLLER_TAG = createTag(this, "draw_controller")
        val ANNOTATION_CONTROLLER_TAG = createTag(this, "annotation_controller")
    }

    /**
     * Target of almost every public call below. The ErrorStringer lambda turns controller errors
     * into messages through errorToMessage, and the background colour comes from a resource before
     * any page is shown.
     */
    private val flipController: GLFlipSurfaceViewController = GLFlipSurfaceViewController(context, ErrorStringer { spec, ex -> errorToMessage(spec, ex) }).apply {
        setBackColor(ContextCompat.getColor(context, R.color.desktop_background))
    }

    /**
     * The draw, annotation and play controllers are given to every page source built in setSource,
     * so all pages share these instances; only the draw and annotation states are saved and
     * restored.
     */
    val drawController: DrawController = DrawController()
    /**
     * Starts with the highlighter tool and a fully opaque (alpha 0xff) ink colour, which keeps it
     * apart from drawController's defaults.
     */
    val annotationController: DrawController = DrawController().apply {
            setActiveInkTool(InkTool.HIGHLIGHTER)
        setInkColor(Color.argb(0xff, 0xd1, 0x2e, 0x1f))
    }
    val playController: PlayController = PlayController()

    /**
     * Every constructor ends in setUp, passing 0 for any style argument it does not receive.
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

    /**
     * Reads and writes go straight to flipController; no range check is done here.
     */
    var currentPageIndex: Int
        get() = flipController.currentPageIndex
        set(value) { flipController.currentPageIndex = value }

    val pageCount: Int
        get() = flipController.pageCount

    /**
     * windowInsets holds the system insets after the extensions are added and the fullscreen or
     * hidden-navigation sides are zeroed; viewInsets is the padding derived from them that is
     * copied to the controller.
     */
    private val windowInsets = Rect()
    private val viewInsets = Rect()

    private val lastLayoutRect = Rect()
    /**
     * While true, makeWindowInsetsToPadding uses windowInsets as they are, and onLayout schedules
     * no recomputation.
     */
    private var ignoreViewRect = true
    /**
     * An all-zero rect means "no layout recorded", so a layout whose four edges are all 0 is
     * treated the same as none.
     */
    private val hasLastLayoutRect: Boolean
        get() =
            lastLayoutRect.left != 0
            || lastLayoutRect.top != 0
            || lastLayoutRect.right != 0
            || lastLayoutRect.bottom != 0
    /**
     * Reused buffer for getLocationInWindow so that no array is allocated on each padding pass.
     */
    private val tempLocationInWindow: IntArray = intArrayOf(0, 0)

    /**
     * Extra pixels added to the system top and bottom insets; both default to 0 when the XML
     * attribute is absent.
     */
    private var windowInsetExtensionTop = 0
    private var windowInsetExtensionBottom = 0

    private fun setUp(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FlipSurfaceView, defStyleAttr, defStyleRes)
        windowInsetExtensionTop = a.getDimensionPixelSize(R.styleable.FlipSurfaceView_windowInsetExtensionTop, 0)
        windowInsetExtensionBottom = a.getDimensionPixelSize(R.styleable.FlipSurfaceView_windowInsetExtensionBottom, 0)
        // The TypedArray must be recycled once both dimensions are read.
        a.recycle()

        // Lets flipController follow the surface lifecycle and receive every touch; recycle()
        // removes both registrations.
        holder.addCallback(flipController)
        setOnTouchListener(flipController)

        // Only one inset path runs on a device: this listener on Lollipop and later,
        // fitSystemWindows on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setOnApplyWindowInsetsListener(this, object: android.support.v4.view.OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                    val flags = v.windowSystemUiVisibility
                    val fullscreen = (flags and View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN
                    val hideNavBar = (flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Example: a 48 px status bar with windowInsetExtensionTop 16 gives top 64; if
                    // fullscreen is set, the next step turns it into 0.
                    windowInsets.set(
                            insets.systemWindowInsetLeft,
                            insets.systemWindowInsetTop + windowInsetExtensionTop,
                            insets.systemWindowInsetRight,
                            insets.systemWindowInsetBottom + windowInsetExtensionBottom
                    )

                    if (fullscreen) {
                        windowInsets.top = 0
                    }

                    // With the navigation bar hidden, left, right and bottom are all cleared,
                    // whichever side the bar would occupy.
                    if (hideNavBar) {
                        windowInsets.right = 0
                        windowInsets.bottom = 0
                        windowInsets.left = 0
                    }

                    makeWindowInsetsToPadding()

                    // The insets are returned unconsumed, so other views still receive them.
                    return insets
                }
            })
        }
    }

    /**
     * Pre-Lollipop path. When insets is null, the previous windowInsets values are kept, but the
     * fullscreen and hidden-navigation zeroing still runs; here a hidden navigation bar clears
     * only right and bottom.
     */
    override fun fitSystemWindows(insets: Rect?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val flags = windowSystemUiVisibility
            val fullscreen = (flags and View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN
            val hideNavBar = (flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

            insets?.let {
                windowInsets.set(
                        it.left,
                        it.top + windowInsetExtensionTop,
                        it.right,
                        it.bottom + windowInsetExtensionBottom
                )
            }

            if (fullscreen) {
                windowInsets.top = 0
            }

            if (hideNavBar) {
                windowInsets.right = 0
                windowInsets.bottom = 0
            }

            makeWindowInsetsToPadding()
        }

        // The super call runs on every version, so the framework's own handling and return value
        // are kept.
        return super.fitSystemWindows(insets)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Asks for a fresh inset dispatch each time the view joins a window, so the listener
        // installed in setUp runs at least once.
        ViewCompat.requestApplyInsets(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Acts only when the bounds differ from the last recorded ones or none are recorded, so
        // repeated layouts with the same frame cost nothing.
        if (!hasLastLayoutRect || lastLayoutRect.left != left || lastLayoutRect.top != top || lastLayoutRect.right != right || lastLayoutRect.bottom != bottom) {
            lastLayoutRect.apply {
                this.left = left
                this.top = top
                this.right = right
                this.bottom = bottom
            }

            if (!ignoreViewRect) {
                if (hasLastLayoutRect && !isInEditMode) {
                    // Recomputation is posted to the UI queue rather than run inside layout, and
                    // is skipped in the layout editor and when the new rect is all zero.
                    postOnUi { makeWindowInsetsToPadding() }
                }
            }
        }
        super.onLayout(changed, left, top, right, bottom)
    }

    /**
     * Converts windowInsets into content padding, clamping each side to at least 0; a fresh Rect
     * is handed over each time, so the controller never shares viewInsets.
     */
    private fun makeWindowInsetsToPadding() {
        if (ignoreViewRect) {
            viewInsets.left = Math.max(0, windowInsets.left)
            viewInsets.top = Math.max(0, windowInsets.top)
            viewInsets.right = Math.max(0, windowInsets.right)
            viewInsets.bottom = Math.max(0, windowInsets.bottom)

            // 複製して渡す
            flipController.setContentPadding(Rect(viewInsets))
        } else if (hasLastLayoutRect) {
            // Used when ignoreViewRect is false: keeps only the part of each inset that overlaps
            // this view, measured against the display size.
            val displayWidth = this.resources.displayMetrics.widthPixels
            val displayHeight = this.resources.displayMetrics.heightPixels

            getLocationInWindow(tempLocationInWindow)
            val viewX = tempLocationInWindow[0] + lastLayoutRect.left
            val viewY = tempLocationInWindow[1] + lastLayoutRect.top
            val viewW = lastLayoutRect.width()
            val viewH = lastLayoutRect.height()

            LoiLog.d("displayMetrics=($displayWidth, $displayHeight), thisRect=($viewX, $viewY - $viewW, $viewH), insets=($windowInsets)")

            // Example: windowInsets.top 64 and a view starting at window y 40 give top padding 24;
            // a view starting at y 100 gives 0.
            viewInsets.left = Math.max(0, windowInsets.left - viewX)
            viewInsets.top = Math.max(0, windowInsets.top - viewY)

            // Example: display width 1080, viewX 0 and viewW 1000 leave 80 px to the right, so a
            // right inset of 48 becomes 0 and one of 120 becomes 40.
            val rightSpace = Math.max(0, displayWidth - (viewX + viewW))
            val bottomSpace = Math.max(0, displayHeight - (viewY + viewH))
            viewInsets.right = Math.max(0, windowInsets.right - rightSpace)
            viewInsets.bottom = Math.max(0, windowInsets.bottom - bottomSpace)

            LoiLog.d("${viewInsets.left}, ${viewInsets.top}, ${viewInsets.right}, ${viewInsets.bottom}")

            // 複製して渡す
            flipController.setContentPadding(Rect(viewInsets))
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        LoiLog.d("save")

        // The returned Bundle replaces the framework state; super's Parcelable is nested under
        // SUPER_STATE_TAG so it can be unwrapped on restore.
        val state = Bundle()
        state.apply {
            putParcelable(SUPER_STATE_TAG, super.onSaveInstanceState())
            putBundle(FLIP_CONTROLLER_TAG, flipController.saveState())
            putBundle(DRAW_CONTROLLER_TAG, drawController.saveState())
            putBundle(ANNOTATION_CONTROLLER_TAG, annotationController.saveState())
        }

        return state
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        LoiLog.d("restore")

        // A state that is not a Bundle is passed to super unchanged and no controller is restored.
        val bundle = state as? Bundle
        if (bundle == null) {
            super.onRestoreInstanceState(state)
            return
        }

        // The order is draw, then annotation, then flip, unlike the save order, where the flip
        // state is written first.
        super.onRestoreInstanceState(bundle.getParcelable(SUPER_STATE_TAG))
        val drawControllerState = bundle.getBundle(DRAW_CONTROLLER_TAG)
        drawController.restoreState(drawControllerState)
        val annotationControllerState = bundle.getBundle(ANNOTATION_CONTROLLER_TAG)
        annotationController.restoreState(annotationControllerState)
        val flipControllerState = bundle.getBundle(FLIP_CONTROLLER_TAG)
        flipController.restoreState(flipControllerState)
    }

    /**
     * Passing null clears the adapter; otherwise each page-source call passes the view's context
     * and the three shared controllers along.
     */
    fun setSource(flipViewSource: FlipViewSource?) {
        if (flipViewSource == null) {
            flipController.setPageSourceAdapter(null)
        } else {
            flipController.setPageSourceAdapter(object : FlipPageSourceAdapter<FlipPageSource<GLSprite>> {
                override fun getPageCount(): Int
                    = flipViewSource.pageCount

                override fun getPageIdAt(index: Int): String? {
                    return flipViewSource.getPageIdAt(index)
                }

                override fun getPageIndexBy(pageId: String?): Int {
                    return flipViewSource.getPageIndexBy(pageId)
                }

                override fun getPageSourceAt(index: Int): FlipPageSource<GLSprite>? {
                    return flipViewSource.getPageSourceAt(context, index, playController, drawController, annotationController)
                }

                override fun selectPageAt(index: Int) {
                    flipViewSource.selectPageAt(index)
                }

                override fun getPrevDocTopPageSource(): FlipPageSource<GLSprite>? {
                    return flipViewSource.getPrevDocTopPageSource(context, playController, drawController, annotationController)
                }

                override fun getNextDocTopPageSource(): FlipPageSource<GLSprite>? {
                    return flipViewSource.getNextDocTopPageSource(context, playController, drawController, annotationController)
                }
            })
        }
    }

    fun feedbackCurrentPage() {
        flipController.feedbackCurrentPage()
    }

    /**
     * The callback's Boolean is returned to flipController unchanged, and the controller decides
     * how to act on it; isCancelable is passed through as the controller reports it.
     */
    fun setOnCurrentIndexChangingListener(callback: (FlipSurfaceView, CurrentIndexChangingArgs) -> Boolean) {
        flipController.setOnCurrentIndexChangingListener(object : FlipViewController.OnCurrentIndexChangingListener {
            override fun onFlipViewCurrentIndexChanging(prevIndex: Int, nextIndex: Int, isCancelable: Boolean): Boolean {
                return callback(this@FlipSurfaceView, CurrentIndexChangingArgs(prevIndex, nextIndex, isCancelable))
            }
        })
    }

    /**
     * Wraps the Kotlin lambda in the controller's listener interface, with this view as the first
     * argument; the same pattern is used by the listener setters below.
     */
    fun setOnCurrentIndexChangedListener(callback: (FlipSurfaceView, CurrentIndexChangedArgs) -> Unit) {
        flipController.setOnCurrentIndexChangedListener(object : FlipViewController.OnCurrentIndexChangedListener {
            override fun onFlipViewCurrentIndexChanged(prevIndex: Int, nextIndex: Int) {
                callback(this@FlipSurfaceView, CurrentIndexChangedArgs(prevIndex, nextIndex))
            }
        })
    }

    fun setOnCurrentPageTransformChangedListener(callback: (FlipSurfaceView) -> Unit) {
        flipController?.setOnCurrentPageTransformChangedListener(object : FlipViewController.OnCurrentPageTransformChangedListener {
            override fun onFlipViewCurrentPageTransformChanged() {
                callback(this@FlipSurfaceView)
            }
        })
    }

    fun setOnSingleTapUpListener(callback: (FlipSurfaceView, MotionEvent)->Boolean) {
        flipController?.setOnSingleTapUpListener(object : FlipViewController.OnSingleTapUpListener {
            override fun onFlipViewSingleTapUp(e: MotionEvent): Boolean {
                return callback(this@FlipSurfaceView, e)
            }
        })
    }

    fun setOnDisplayStateChangedListener(callback: (FlipSurfaceView, Boolean) -> Unit) {
        flipController?.setOnDisplayStateChangedListener(object : FlipViewController.OnDisplayStateChangedListener {
            override fun onDisplayStateChanged(enabled: Boolean) {
                callback(this@FlipSurfaceView, enabled)
            }
        })
    }

    /**
     * Invalidates through flipController, not through View.invalidate, so the surface content is
     * refreshed by the controller.
     */
    fun invalidateTexture() {
        flipController.invalidate()
    }

    /**
     * testIndex is forwarded as is; the result is null whenever the controller returns null.
     */
    fun getCurrentPageZoom(testIndex: Int): CenterAndScale? {
        return flipController.getCurrentPageZoom(testIndex)
    }

    fun getCurrentPageTransform(testIndex: Int): ScaleTranslation? {
        return flipController.getCurrentPageTransform(testIndex)
    }

    /**
     * Undoes the callback and touch registration from setUp before the controller is recycled, so
     * no surface event or touch reaches a recycled controller.
     */
    fun recycle() {
        holder.removeCallback(flipController)
        setOnTouchListener(null)
        flipController?.recycle()
    }

    /**
     * Returns the controller's result unchanged; suspendAnimation is forwarded without
     * interpretation.
     */
    fun moveNext(suspendAnimation: Boolean): Boolean {
        return flipController.moveNext(suspendAnimation)
    }

    fun setScaleOnly(value: Boolean) {
        flipController.setScaleOnly(value)
    }

    fun disableQuickScale(value: Boolean) {
        flipController.disableQuickScale(value)
    }

    /**
     * Plain value holders handed to the index listeners; they carry no logic.
     */
    class CurrentIndexChangingArgs(val prevIndex: Int, val nextIndex: Int, val isCancelable: Boolean)
    class CurrentIndexChangedArgs(val prevIndex: Int, val nextIndex: Int)
}
