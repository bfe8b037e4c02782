/*
 * Places a handle view and a panel view side by side and slides them together horizontally. When
 * closed, only the handle shows at the right edge and the panel sits beyond it; when opened, the
 * handle is at the left and the panel fills the width to its right. Touches pass through
 * onInterceptTouchEvent and onTouchEvent into a GestureDetector, which toggles when the handle is
 * tapped, and a ViewDragHelper, whose callbacks clamp and couple the two children and choose a
 * resting side on release. isOpened is the shared state: taps, releases and
 * smoothOpen/CloseSlideView set it, onLayout places the children from it, and SavedState keeps it
 * across recreation.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.view.ViewCompat
import android.support.v4.widget.ViewDragHelper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.utils.Math2D

class SlideInLayout : ViewGroup
{
    constructor(context: Context) : super(context)
    {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    {
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
    {
    }

    // Set in onFinishInflate from slide_in_layout_handle. While it or panelView is null, layout,
    // drawing, dragging and the smooth slides return early.
    private var handleView: View? = null

    private var panelView: View? = null

    // Extra pixels the closed handle is pushed past the right edge. It is also the border width
    // that dispatchDraw draws around the panel.
    val strokePixel: Int = 2

    // Half of strokePixel. It offsets the border so a stroke centred on the rectangle edge stays
    // inside the panel vertically.
    private val strokeHalfPixel: Int = 1

    // Reused clip rectangle, so dispatchDraw allocates nothing per frame.
    private val workRect: Rect = Rect()

    private val strokePaint: Paint = run {
        val paint = Paint()
        paint.strokeWidth = strokePixel.toFloat()
        paint.color = Color.argb(0xFF, 0xD6, 0xD6, 0xD6)
        paint.style = Paint.Style.STROKE
        return@run paint
    }

    // Scaled touch slop, in pixels. It is both the horizontal distance that starts an intercept
    // and the release velocity threshold in onViewReleased.
    private var touchSlop: Int = 0

    private var gestureDetector: GestureDetector? = null

    private var viewDragHelper: ViewDragHelper? = null

    // X of the first pointer at ACTION_DOWN and at the latest ACTION_MOVE. Only their difference
    // is used, in onInterceptTouchEvent.
    private var firstMotionX: Int = 0
    private var lastMotionX: Int = 0

    // Reset on each ACTION_DOWN. It becomes true once the pointer has moved right by more than
    // touchSlop, and onInterceptTouchEvent returns it to take the gesture from the children.
    private var isBeingInterrupted: Boolean = false

    // Return value of onTouchEvent, recomputed on every event.
    private var isIconTouched = false

    // Runs after the fields above so that setup() results are not overwritten by their initializers
    init
    {
        this.setup()
    }

    private fun setup()
    {
        val vc: ViewConfiguration = ViewConfiguration.get(this.context)
        this.touchSlop = vc.scaledTouchSlop

        // Taps are handled separately from drags. A single tap inside the handle's hit rectangle
        // toggles the layout; taps elsewhere are not consumed.
        this.gestureDetector = GestureDetector(this.context, object : GestureDetector.SimpleOnGestureListener()
        {
            override fun onSingleTapUp(e: MotionEvent): Boolean
            {
                val view: View = this@SlideInLayout.handleView ?: return false

                val hitRect = Rect()
                view.getHitRect(hitRect)
                if (!hitRect.contains(e.x.toInt(), e.y.toInt()))
                {
                    return false
                }

                // Ends any drag or settle in progress before the smooth slide below starts.
                this@SlideInLayout.viewDragHelper?.abort()

                if (this@SlideInLayout.isOpened)
                {
                    this@SlideInLayout.smoothCloseSlideView()
                }
                else
                {
                    this@SlideInLayout.smoothOpenSlideView()
                }

                return true
            }
        })

        // Both children move as one pair. Whichever child is dragged, onViewPositionChanged shifts
        // the other by the same dx, so panel.left stays equal to handle.left plus the handle
        // width.
        this.viewDragHelper = ViewDragHelper.create(this, object : ViewDragHelper.Callback()
        {
            // Either child can be grabbed directly; a touch on anything else is not captured.
            override fun tryCaptureView(child: View, pointerId: Int): Boolean
            {
                return child === this@SlideInLayout.handleView || child === this@SlideInLayout.panelView
            }

            // Edge tracking is enabled only for the right edge (see the end of setup). A drag
            // starting there captures the handle even when the touch did not land on it.
            override fun onEdgeDragStarted(edgeFlags: Int, pointerId: Int)
            {
                val view: View = this@SlideInLayout.handleView ?: return

                if (edgeFlags == ViewDragHelper.EDGE_RIGHT)
                {
                    this@SlideInLayout.viewDragHelper?.captureChildView(view, pointerId)
                }
            }

            // Returning the current top locks vertical movement.
            override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int
            {
                return child.top
            }

            // The two ranges match under the coupling. With width 400, handle 40 and stroke 2, the
            // handle's left may go from 0 to 362 and the panel's left from 40 to 402. Both bounds
            // are the open and closed positions used by onLayout.
            override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int
            {
                val view: View = this@SlideInLayout.handleView ?: return child.left
                val panel: View = this@SlideInLayout.panelView ?: return child.left

                if (child === view)
                {
                    return Math2D.clamp(
                        left,
                        0,
                        this@SlideInLayout.width - view.width + this@SlideInLayout.strokePixel
                    )
                }
                else
                {
                    if (child === panel)
                    {
                        return Math2D.clamp(
                            left,
                            view.width,
                            this@SlideInLayout.width + this@SlideInLayout.strokePixel
                        )
                    }
                }

                return child.left
            }

            // Moves the partner by the same delta and requests another frame so the border in
            // dispatchDraw follows.
            override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int)
            {
                val view: View = this@SlideInLayout.handleView ?: return
                val panel: View = this@SlideInLayout.panelView ?: return

                if (changedView === view)
                {
                    // この場合viewはhandle
                    ViewCompat.offsetLeftAndRight(panel, dx)
                }
                else if (changedView === panel)
                {
                    // この場合changedViewはpanel
                    ViewCompat.offsetLeftAndRight(view, dx)
                }

                this@SlideInLayout.postInvalidateOnAnimation()
            }

            // The threshold is half of (width - handle width); with width 400 and handle 40 it is
            // 180. Releasing the handle while panel.left > 180 opens only on a leftward fling
            // faster than touchSlop, otherwise it closes. At or below 180, only a rightward fling
            // faster than touchSlop closes, otherwise it opens.
            override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float)
            {
                val view: View = this@SlideInLayout.handleView ?: return
                val panel: View = this@SlideInLayout.panelView ?: return

                if (releasedChild === view)
                {
                    // この場合viewはhandle
                    if (panel.left > (this@SlideInLayout.width - view.width) * 0.5f)
                    {
                        if (xvel < this@SlideInLayout.touchSlop * -1.0f)
                        {
                            this@SlideInLayout.viewDragHelper?.settleCapturedViewAt(0, releasedChild.top)
                            this@SlideInLayout.isOpened = true
                            // isOpened is updated before the settle starts. computeScroll makes
                            // the first settling step now, and the posted invalidation drives the
                            // rest. inAnimation is not set here, so onOpened does not fire after a
                            // drag release.
                            this@SlideInLayout.computeScroll()
                            this@SlideInLayout.postInvalidateOnAnimation()
                        }
                        else
                        {
                            this@SlideInLayout.viewDragHelper?.settleCapturedViewAt(
                                this@SlideInLayout.width - view.width + this@SlideInLayout.strokePixel,
                                releasedChild.top
                            )
                            this@SlideInLayout.isOpened = false
                            this@SlideInLayout.computeScroll()
                            this@SlideInLayout.postInvalidateOnAnimation()
                        }
                    }
                    else
                    {
                        if (xvel > this@SlideInLayout.touchSlop)
                        {
                            this@SlideInLayout.viewDragHelper!!.settleCapturedViewAt(
                                this@SlideInLayout.width - view.width + this@SlideInLayout.strokePixel,
                                releasedChild.top
                            )
                            this@SlideInLayout.isOpened = false
                            this@SlideInLayout.computeScroll()
                            this@SlideInLayout.postInvalidateOnAnimation()
                        }
                        else
                        {
                            this@SlideInLayout.viewDragHelper?.settleCapturedViewAt(0, releasedChild.top)
                            this@SlideInLayout.isOpened = true
                            this@SlideInLayout.computeScroll()
                            this@SlideInLayout.postInvalidateOnAnimation()
                        }
                    }
                }
                else
                {
                    // When the panel is released, position alone decides the side and velocity is
                    // ignored. Its targets are the panel-side equivalents of the handle's open and
                    // closed positions.
                    if (releasedChild === panel)
                    {
                        // この場合releasedChildはpanel
                        if (panel.left > (this@SlideInLayout.width - view.width) * 0.5f)
                        {
                            this@SlideInLayout.viewDragHelper?.settleCapturedViewAt(
                                this@SlideInLayout.width + this@SlideInLayout.strokePixel,
                                releasedChild.top
                            )
                            this@SlideInLayout.isOpened = false
                            this@SlideInLayout.computeScroll()
                            this@SlideInLayout.postInvalidateOnAnimation()
                        }
                        else
                        {
                            this@SlideInLayout.viewDragHelper?.settleCapturedViewAt(
                                view.width,
                                releasedChild.top
                            )
                            this@SlideInLayout.isOpened = true
                            this@SlideInLayout.computeScroll()
                            this@SlideInLayout.postInvalidateOnAnimation()
                        }
                    }
                }
            }
        })
        // Without this, onEdgeDragStarted is never called.
        this.viewDragHelper?.setEdgeTrackingEnabled(ViewDragHelper.EDGE_RIGHT)
    }

    // Called from computeScroll when a settle started by smoothOpenSlideView ends with the layout
    // open.
    var onOpened: ((Unit) -> Unit)? = null

    // Called at the end of every successful onLayout with the panel's measured width, measured
    // height and bottom padding.
    var onLaidOut: ((width: Int, height: Int, pb: Int) -> Unit)? = null

    // Writes happen only inside this class. They take effect on the next layout or through an
    // accompanying settle; onLayout reads the value to choose the resting positions.
    var isOpened: Boolean = false
        get() = field
        private set(value)
        {
            field = value
        }

    // True only while a settle started by smoothOpenSlideView or smoothCloseSlideView is running.
    // computeScroll clears it when continueSettling reports the end.
    private var inAnimation = false

    override fun onFinishInflate()
    {
        super.onFinishInflate()

        // Children are looked up by id, not by index, so extra children are measured but never
        // positioned here.
        this.handleView = this.findViewById(R.id.slide_in_layout_handle)
        this.panelView = this.findViewById(R.id.slide_in_layout_panel)
    }

    // A tap consumed by the gesture detector is not fed to the drag helper. All other events are
    // fed to it. The result then follows the drag state: true while dragging, false when idle, and
    // unchanged while settling. A right-edge touch forces true. A down that captures nothing and
    // misses the edge leaves the helper idle, so false is returned and the gesture is released.
    override fun onTouchEvent(event: MotionEvent): Boolean
    {
        this.gestureDetector ?: return false
        val viewDragHelper: ViewDragHelper = this.viewDragHelper ?: return false

        val onTouch = this.gestureDetector!!.onTouchEvent(event)
        val edgeTouched = viewDragHelper.isEdgeTouched(ViewDragHelper.EDGE_RIGHT)

        if (onTouch)
        {
            // ジェスチャがタップと判定された。
            this.isIconTouched = true
        }
        else
        {
            // ジェスチャのタップ判定でない。
            // レイアウトをドラッグして戻す
            viewDragHelper.processTouchEvent(event)
            this.isIconTouched = true
        }

        when (viewDragHelper.viewDragState)
        {
            ViewDragHelper.STATE_DRAGGING ->
            {
                this.isIconTouched = true
            }
            ViewDragHelper.STATE_IDLE ->
            {
                this.isIconTouched = false
            }
        }

        if (edgeTouched)
        {
            this.isIconTouched = true
        }

        return this.isIconTouched
    }

    // Children are measured with this layout's own specs. The wanted size is the sum of their
    // widths by the larger height; for example, handle 40 plus panel 360 asks for 400 wide.
    // resolveSizeAndState then fits this to the parent's constraints.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        this.measureChildren(widthMeasureSpec, heightMeasureSpec)

        var width = 0
        var height = 0

        val handleView = this.handleView
        if (handleView != null)
        {
            width += handleView.measuredWidth
            height = Math.max(height, handleView.measuredHeight)
        }

        val panelView = this.panelView
        if (panelView != null)
        {
            width += panelView.measuredWidth
            height = Math.max(height, panelView.measuredHeight)
        }

        this.setMeasuredDimension(
            View.resolveSizeAndState(width, widthMeasureSpec, 0),
            View.resolveSizeAndState(height, heightMeasureSpec, 0)
        )
    }

    // Both children are centred vertically; with height 300 and a handle 100 high, the handle
    // spans 100 to 200. Positions depend only on isOpened, so a layout pass during a drag or
    // settle puts the children back at the resting spot for the current value.
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int)
    {
        val handleView = this.handleView ?: return
        val panelView = this.panelView ?: return

        val width = r - l

        val cy = (b - t).toDouble() * 0.5

        val handleTop: Int = (cy - handleView.measuredHeight.toDouble() * 0.5).toInt()
        val handleBottom: Int = handleTop + handleView.measuredHeight

        val panelTop: Int = (cy - panelView.measuredHeight.toDouble() * 0.5).toInt()
        val panelBottom: Int = panelTop + panelView.measuredHeight

        if (this.isOpened)
        {
            handleView.layout(0, handleTop, handleView.measuredWidth, handleBottom)
            // When open, the panel is stretched or shrunk to fill everything right of the handle,
            // whatever its measured width.
            panelView.layout(handleView.measuredWidth, panelTop, width, panelBottom)
        }
        else
        {
            // When closed, the handle ends strokePixel past the right edge. With width 400, handle
            // 40 and stroke 2 it spans 362 to 402, and the panel starts at 402, entirely off
            // screen.
            val handleLeft =
                width - handleView.measuredWidth + this.strokePixel
            val handleRight: Int = handleLeft + handleView.measuredWidth
            val panelRight: Int = handleRight + panelView.measuredWidth

            handleView.layout(handleLeft, handleTop, handleRight, handleBottom)
            panelView.layout(handleRight, panelTop, panelRight, panelBottom)
        }

        this.onLaidOut?.let {
            it(panelView.measuredWidth, panelView.measuredHeight, panelView.paddingBottom)
        }
    }

    // continueSettling(true) moves the captured view one step and returns true while more steps
    // remain, so each frame posts the next one. On the frame where it stops, a running
    // programmatic slide is marked finished, and onOpened fires if the result is open.
    override fun computeScroll()
    {
        if (this.viewDragHelper?.continueSettling(true) == true)
        {
            this.postInvalidateOnAnimation()
        }
        else if (this.inAnimation)
        {
            this.inAnimation = false

            if (this.isOpened)
            {
                this.onOpened?.let {
                    it(Unit)
                    return
                }
            }
        }
    }

    // Only the opened flag is added. If the superclass has no state, nothing is saved.
    override fun onSaveInstanceState(): Parcelable?
    {
        val superState: Parcelable = super.onSaveInstanceState() ?: return null

        return SavedState(superState).also {
            it.opened = this.isOpened
        }
    }

    override fun onRestoreInstanceState(state: Parcelable)
    {
        // This expects the object made by onSaveInstanceState; any other Parcelable type makes the
        // cast throw. The restored flag is used at the next onLayout.
        val ss = state as SavedState

        super.onRestoreInstanceState(ss.superState)

        this.isOpened = ss.opened
    }

    // Every event except ACTION_BUTTON_PRESS goes to the drag helper first, so it can track edge
    // touches and captures before the children react. Only a rightward move counts: with touchSlop
    // 8, a down at x=100 followed by a move to 109 gives 9 > 8, and the gesture is taken from the
    // children.
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean
    {
        val action: Int = event.actionMasked

        // たぶんこれ愚策だな
        if (action != MotionEvent.ACTION_BUTTON_PRESS)
        {
            this.viewDragHelper?.processTouchEvent(event)
        }

        when (action)
        {
            MotionEvent.ACTION_DOWN ->
            {
                this.isBeingInterrupted = false
                this.firstMotionX = event.getX(0).toInt()
            }
            MotionEvent.ACTION_MOVE ->
            {
                this.lastMotionX = event.getX(0).toInt()
                this.isBeingInterrupted = (this.lastMotionX - this.firstMotionX) > this.touchSlop
            }
        }

        return this.isBeingInterrupted
    }

    // Draws the panel border after the children. It is drawn twice, clipped to the area above the
    // handle's top and the area below its bottom, so no line appears across the handle's vertical
    // span.
    override fun dispatchDraw(canvas: Canvas?)
    {
        super.dispatchDraw(canvas)
        canvas ?: return
        val handleView = this.handleView ?: return
        val panelView = this.panelView ?: return

        val aboveSaveCount: Int = canvas.save()
        this.workRect.set(0, 0, this.width, handleView.top)
        canvas.clipRect(this.workRect)

        // The left edge is moved half a stroke outward, and the top and bottom are moved half a
        // stroke inward, so the 2-pixel line stays within the panel's height.
        canvas.drawRect(
            panelView.left.toFloat() - this.strokeHalfPixel,
            panelView.top.toFloat() + this.strokeHalfPixel,
            panelView.right.toFloat(),
            panelView.bottom.toFloat() - this.strokeHalfPixel,
            this.strokePaint
        )
        canvas.restoreToCount(aboveSaveCount)

        val belowSaveCount: Int = canvas.save()
        this.workRect.set(0, handleView.bottom, this.width, this.height)
        canvas.clipRect(this.workRect)

        canvas.drawRect(
            panelView.left.toFloat() - this.strokeHalfPixel,
            panelView.top.toFloat() + this.strokeHalfPixel,
            panelView.right.toFloat(),
            panelView.bottom.toFloat() - this.strokeHalfPixel,
            this.strokePaint
        )
        canvas.restoreToCount(belowSaveCount)
    }

    // Does nothing if already open. It slides the handle to x=0, and the panel follows through
    // onViewPositionChanged. inAnimation is true only if movement is needed. isOpened changes at
    // once, before the slide finishes, and invalidate starts the computeScroll loop.
    fun smoothOpenSlideView()
    {
        if (this.isOpened) return

        val handleView = this.handleView ?: return

        this.inAnimation = this.viewDragHelper?.smoothSlideViewTo(
            handleView,
            0,
            handleView.top
        ) ?: false

        this.isOpened = true
        this.invalidate()
    }

    fun smoothCloseSlideView()
    {
        if (!this.isOpened) return

        val handleView = this.handleView ?: return

        // The target is the closed handle position used by onLayout and onViewReleased.
        this.inAnimation = this.viewDragHelper?.smoothSlideViewTo(
            handleView,
            this.width - handleView.width + this.strokePixel,
            handleView.top
        ) ?: false

        this.isOpened = false
        this.invalidate()
    }

    // Carries only the opened flag, on top of the superclass state.
    class SavedState : BaseSavedState
    {
        var opened = false

        constructor(superState: Parcelable) : super(superState)

        // Reads fields in the same order writeToParcel wrote them: superclass state first, then
        // opened.
        private constructor(`in`: Parcel) : super(`in`)
        {
            this.opened = `in`.readBoolean()
        }

        override fun writeToParcel(out: Parcel, flags: Int)
        {
            super.writeToParcel(out, flags)
            out.writeBoolean(this.opened)
        }

        override fun toString(): String
        {
            return ("SlideInLayout.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " opened=" + this.opened + "}")
        }

        companion object
        {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState>
            {
                // A null parcel gives null instead of a SavedState.
                override fun createFromParcel(source: Parcel?): SavedState?
                {
                    source ?: return null
                    return SavedState(source)
                }

                override fun newArray(size: Int): Array<SavedState?>
                {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
