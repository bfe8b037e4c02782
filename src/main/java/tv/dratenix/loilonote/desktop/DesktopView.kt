package tv.dratenix.loilonote.desktop

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.OverScroller
import java.util.Hashtable
import kotlin.jvm.internal.Ref
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.Note
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.series.NodeUtils
import tv.dratenix.utils.Math2D
import tv.dratenix.utils.ScaleTranslation

/**
 * The desktop of a note: its clips as cards on a plane that pans and zooms, the connections
 * between them, and the dragging of cards (or of a group by its grip) around the plane or onto
 * the frame's material, submission and share buttons and the trash box. A drag from a card's
 * connector roll onto another card connects the two; a tap on a group's grip folds or unfolds it.
 * Positions are desktop coordinates; the scaleTranslation maps them onto the view.
 */
class DesktopView : FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * What a pointer holds: a card, or the desktop itself for panning and pinching.
     */
    interface DraggingView {
        val isDesktop: Boolean
    }

    enum class AttachmentViewType {
        NONE,
        MATERIAL,
        SUBMISSION,
        SHARE,
        TRASH_BOX
    }

    interface EventListener {
        fun onQuerySideMenuWidth(): Int
        fun onClipTapped(clipView: ClipView)
        fun onClipDropped(clips: DroppedClips, droppedOn: AttachmentViewType)
    }

    /**
     * The clip dropped on an attachment, with its group when isGroup, and where every moved clip
     * stood before the drag so that a refused or finished drop can put them back.
     */
    class DroppedClips(
        val clipId: String,
        val isGroup: Boolean,
        val movedClipIds: ArrayList<String>,
        val movedFromPositions: FloatArray
    ) : Parcelable {
        /**
         * Fields are written in the order createFromParcel reads them, so the two must change
         * together.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(clipId)
            dest.writeInt(if (isGroup) 1 else 0)
            dest.writeStringList(movedClipIds)
            dest.writeFloatArray(movedFromPositions)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DroppedClips> = object : Parcelable.Creator<DroppedClips> {
                override fun createFromParcel(source: Parcel): DroppedClips {
                    val clipId = source.readString() ?: ""
                    val isGroup = source.readInt() != 0
                    val ids = ArrayList<String>()
                    source.readStringList(ids)
                    // A null array reads as empty, so movedFromPositions is never null after
                    // unparcelling.
                    val positions = source.createFloatArray() ?: FloatArray(0)
                    return DroppedClips(clipId, isGroup, ids, positions)
                }

                override fun newArray(size: Int): Array<DroppedClips?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Which pointer holds what. Pointers on the desktop pan it; two of them pinch it.
     */
    class DragManager {
        private val captured = SparseArray<DraggingView>()

        val isDesktopCaptured: Boolean
            get() = desktopPointerCount > 0

        val isScaled: Boolean
            get() = desktopPointerCount > 1

        private val desktopPointerCount: Int
            get() = (0 until captured.size()).count { DesktopDraggingView == captured.valueAt(it) }

        fun capture(pointerId: Int, view: DraggingView) {
            // put replaces whatever the pointer held before.
            captured.put(pointerId, view)
        }

        fun find(pointerId: Int): DraggingView? = captured[pointerId]

        fun release(pointerId: Int): DraggingView? {
            // A pointer that holds nothing returns null and removes nothing.
            val view = captured[pointerId] ?: return null
            captured.remove(pointerId)
            return view
        }

        /**
         * This compares by identity. onTouchEvent uses it to keep a second pointer off a card that
         * is already held.
         */
        fun isCapturing(view: DraggingView): Boolean =
            (0 until captured.size()).any { captured.valueAt(it) === view }

        fun clear() {
            captured.clear()
        }
    }

    /**
     * Adds up the pans and pinches of one manipulation onto the transform it started from.
     */
    class Accumulator {
        var isScaling = false
            private set
        var isManipulating = false
            private set
        var hasFling = false
            private set
        var velocityX = 0f
            private set
        var velocityY = 0f
            private set

        private var current = ScaleTranslation.IDENTITY

        fun beginManipulation(width: Int, height: Int, viewport: RectF, contentBounds: RectF, scaleTranslation: ScaleTranslation) {
            // Pans and pinches build on the view's transform at the start of the manipulation.
            current = scaleTranslation
            // Any fling from the previous manipulation is dropped here.
            hasFling = false
            isManipulating = true
        }

        fun translate(distanceX: Float, distanceY: Float): ScaleTranslation {
            // The content moves against the distance. Example: translateX 50 with distanceX 10
            // gives 40.
            current = ScaleTranslation(current.scaleX, current.scaleY,
                current.translateX - distanceX, current.translateY - distanceY)
            return current
        }

        /**
         * The desktop point under the focus stays under it while the scale changes, then moves
         * with the focus.
         */
        fun scale(focusX: Float, focusY: Float, scrollX: Float, scrollY: Float, scaleFactor: Float): ScaleTranslation {
            // The ratio comes from the clamped scale, so at a limit the point under the focus
            // holds still. Example: scale 1.5 with factor 2 clamps to 2, giving ratio 1.33. A
            // focus 300 px right of translateX then ends 400 px right of it, before the scroll is
            // added.
            val scale = Math2D.clamp(current.scaleX * scaleFactor, MIN_SCALE, MAX_SCALE)
            val ratio = scale / current.scaleX
            current = ScaleTranslation(scale, scale,
                focusX - (focusX - current.translateX) * ratio + scrollX,
                focusY - (focusY - current.translateY) * ratio + scrollY)
            return current
        }

        fun setFling(velocityX: Float, velocityY: Float) {
            // A fling reported outside a manipulation is ignored.
            if (!isManipulating) return
            this.velocityX = velocityX
            this.velocityY = velocityY
            hasFling = true
        }

        fun beginScaling() {
            isScaling = true
        }

        fun endScaling() {
            isScaling = false
        }

        fun endManipulation() {
            isManipulating = false
        }
    }

    /**
     * Holds the card views; it is scaled and moved as a whole by the desktop's transform, and
     * each card stands at its clip's position through its translation.
     */
    inner class Panel(context: Context) : ViewGroup(context) {
        init {
            // Cards are translated beyond the panel's own bounds and would otherwise be cut off.
            clipChildren = false
            // A pivot at the origin makes the panel map a point as x × scale + translate, matching
            // ScaleTranslation.
            pivotX = 0f
            pivotY = 0f
        }

        fun addClipView(clipView: ClipView, layoutParams: ViewGroup.LayoutParams) {
            addView(clipView, layoutParams)
        }

        fun findClipView(clipId: String): ClipView? {
            for (i in 0 until childCount) {
                val view = getChildAt(i) as? ClipView ?: continue
                if (view.clip?.id == clipId) return view
            }
            return null
        }

        fun removeClipView(clip: Clip) {
            findClipView(clip.id)?.let { removeView(it) }
        }

        fun removeAllClipViews() {
            removeAllViews()
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            for (i in 0 until childCount) {
                getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec)
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // Every card is laid out at the origin, so its place on the desktop comes only
                // from its translation.
                child.layout(0, 0, child.measuredWidth, child.measuredHeight)
            }
        }
    }

    /**
     * Draws the connection of every visible clip to the next one, under the cards: a line from
     * the source's out port to the outlet's in port, dashed into another group.
     */
    inner class ConnectionRenderer(context: Context) : View(context) {
        private val linePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = CONNECTION_COLOR
            strokeWidth = DesktopDimens.getConnectionWidth(context)
        }
        private val groupLinePaint = Paint(linePaint).apply {
            strokeWidth = DesktopDimens.getConnectorWidth(context)
            pathEffect = DashPathEffect(floatArrayOf(
                DesktopDimens.getConnectorDashOn(context), DesktopDimens.getConnectorDashOff(context)), 0f)
        }
        private val sourceSize = PointF()
        private val outletSize = PointF()
        private val from = PointF()
        private val to = PointF()

        override fun onDraw(canvas: Canvas) {
            val note = note ?: return
            val transform = scaleTranslation
            canvas.save()
            // The canvas gets the panel's transform so that lines in desktop coordinates meet the
            // cards.
            canvas.translate(transform.translateX, transform.translateY)
            canvas.scale(transform.scaleX, transform.scaleY)
            for (clip in note) {
                if (!NodeUtils.isVisible(clip)) continue
                val connection = NodeUtils.getVisibleOwnConnection(clip) ?: continue
                val outlet = connection.outlet
                // A line is drawn only when both of its ends are visible.
                if (!NodeUtils.isVisible(outlet)) continue
                desktopMetrics.getClipViewSize(clip.contentWidth, clip.contentHeight, sourceSize)
                desktopMetrics.getClipViewSize(outlet.contentWidth, outlet.contentHeight, outletSize)
                desktopMetrics.getClipOutPortPosition(clip.outClipPort, clip.clipLeft, clip.clipTop,
                    sourceSize.x, sourceSize.y, clip.isFolded, from)
                desktopMetrics.getClipInPortPosition(outlet.inClipPort, outlet.clipLeft, outlet.clipTop,
                    outletSize.x, outletSize.y, connection.asDifferentGroup(), to)
                canvas.drawLine(from.x, from.y, to.x, to.y,
                    if (connection.asDifferentGroup()) groupLinePaint else linePaint)
            }
            // A connection being drawn runs from its card's connector to the pointer.
            for (i in 0 until connectItems.size()) {
                val item = connectItems.valueAt(i)
                val source = desktopMetrics.getClipConnectorSourcePoint(item.clip.clipLeft, item.clip.clipTop, item.clipView.width.toFloat())
                // Pointer positions are view coordinates, so they are inverted into desktop
                // coordinates to match the transformed canvas.
                val pointer = transform.invert().transformPoint(item.x, item.y)
                canvas.drawLine(source.x, source.y, pointer.x, pointer.y, linePaint)
            }
            canvas.restore()
        }
    }

    /**
     * A card held by a pointer, or by its group's grip: where the pointer last was, how far it
     * went, and where each clip that moves with it started.
     */
    private class DragItem(val clipView: ClipView, val clip: Clip, val isGroup: Boolean, val movedClips: List<Clip>,
                           var lastX: Float, var lastY: Float, val byGrip: Boolean) {
        /**
         * Positions are stored as pairs in movedClips order. For example, two clips give [left0,
         * top0, left1, top1].
         */
        val fromPositions = FloatArray(movedClips.size * 2).also {
            movedClips.forEachIndexed { i, c ->
                it[i * 2] = c.clipLeft
                it[i * 2 + 1] = c.clipTop
            }
        }
        var isMoving = false
        var attachment = AttachmentViewType.NONE
    }

    /**
     * A connection drawn from a card's connector roll, and where its pointer last was.
     */
    private class ConnectItem(val clipView: ClipView, val clip: Clip, var x: Float, var y: Float)

    val desktopMetrics = DesktopMetrics(context)
    val clipLayoutGroup = ClipLayoutGroup()
    val accumulator = Accumulator()
    val dragManager = DragManager()
    val connectionRenderer = ConnectionRenderer(context)
    val panel = Panel(context)
    private val trashBox = TrashBox(context)

    val viewport = RectF()
    val contentBounds = RectF()

    var scaleTranslation: ScaleTranslation = ScaleTranslation.IDENTITY
        set(value) {
            field = value
            panel.scaleX = value.scaleX
            panel.scaleY = value.scaleY
            panel.translationX = value.translateX
            panel.translationY = value.translateY
            // The viewport must be updated before the visible sizes, which are tested against it.
            updateViewport()
            updateClipVisibleSizes()
            connectionRenderer.invalidate()
        }

    private var note: Note? = null
    private var listener: EventListener? = null
    private val noteObserver = NoteObserver(this)
    private val portUpdater = ClipPortUpdater(desktopMetrics)
    private val dragItems = SparseArray<DragItem>()
    private val connectItems = SparseArray<ConnectItem>()
    private val scroller = OverScroller(context)
    private var zoomAnimator: ValueAnimator? = null
    private val gestureDetector = GestureDetector(context, DesktopGestureListener(this))
    private val scaleGestureDetector = ScaleGestureDetector(context, DesktopScaleListener(this))

    init {
        addView(connectionRenderer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val trashSize = Math.round(TRASH_BOX_SIZE_DP * resources.displayMetrics.density)
        addView(trashBox, LayoutParams(trashSize, trashSize, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        trashBox.visibility = View.INVISIBLE
    }

    fun setListener(listener: EventListener?) {
        this.listener = listener
    }

    fun setNote(note: Note?) {
        // Setting the same note again does nothing, so the observer is never registered twice.
        if (this.note === note) return
        this.note?.let {
            // The old note is unregistered and reported closed before the new one takes its place.
            it.unregisterObserver(noteObserver)
            noteObserver.onNoteClosed(it)
        }
        this.note = note
        note?.let {
            it.registerObserver(noteObserver)
            // A note that is already open when set is reported as opened here.
            if (it.isOpened) {
                noteObserver.onNoteOpened(it)
            }
            if (it.hasPendingClips) {
                // This is posted rather than run now. The layout it makes rests on the viewport,
                // which comes from the view's size.
                post { handlePendingClips() }
            }
        }
    }

    // region clips

    fun createClipView(clip: Clip): ClipView = ClipView(context).also { it.clip = clip }

    fun tryApplyClipState(clip: Clip?) {
        clip ?: return
        panel.findClipView(clip.id)?.applyClipState()
    }

    fun updateContentBounds() {
        // With no note or no visible clip, the bounds stay empty, and fitToZoom and clipZoom
        // handle that case apart.
        contentBounds.setEmpty()
        val note = note ?: return
        for (clip in note) {
            if (!NodeUtils.isVisible(clip)) continue
            contentBounds.union(desktopMetrics.getClipViewBounds(clip.clipLeft, clip.clipTop, clip.contentWidth, clip.contentHeight))
        }
    }

    fun updateAllClipPorts() {
        val note = note ?: return
        for (clip in note) {
            if (NodeUtils.isTopOfGroup(clip)) {
                portUpdater.updatePortsInGroup(clip)
            }
        }
    }

    /**
     * Takes the clips waiting in the note, sets them in a row after the clips last laid out here
     * (a new row once the row would leave the viewport, the viewport's corner once none of those
     * is in sight), lets them enter from the view they came from and adds them to the note.
     */
    fun handlePendingClips() {
        val note = note ?: return
        val pending = note.popPendingClips() ?: return
        if (pending.isEmpty()) return
        // The viewport is refreshed first because rows are laid out against it.
        updateViewport()
        clipLayoutGroup.clearIfInvisible(viewport, note, pending)

        val top = NodeUtils.getTop(pending.first())
        // All pending clips share the entrance of the first clip's group top. Taking it clears it
        // from that top.
        val entrance = top.clearEntranceTransition()
        val entrancePoint = entrance?.let { getEntrancePoint(it) }
        // Every clip's update runnable gets this same map of rounded final bounds, keyed by clip.
        val pendingBounds = Ref.ObjectRef<Hashtable<Clip, android.graphics.Rect>?>().also { it.element = Hashtable() }
        val size = PointF()
        var lastPosition = PointF(viewport.left, viewport.top)
        for (clip in pending) {
            // A folded member waits under its group's top until the group is unfolded.
            if (!NodeUtils.isVisible(clip)) {
                // A hidden member takes the last placed position, or the viewport corner before
                // any clip has been placed.
                clip.setClipLeftTop(lastPosition.x, lastPosition.y)
                continue
            }
            desktopMetrics.getClipViewSize(clip.contentWidth, clip.contentHeight, size)
            val endPoints = clipLayoutGroup.endPoints
            val position: PointF
            val rowIndex: Int
            // With no row yet, the first card goes at the viewport corner plus the initial offset.
            if (endPoints == null) {
                position = PointF(viewport.left + desktopMetrics.clipInitialOffsetX, viewport.top + desktopMetrics.clipInitialOffsetY)
                rowIndex = 0
            } else {
                val last = endPoints.lastBounds
                val right = ClipLayoutUtils.getRightSidePosition(desktopMetrics, last.centerX(), last.centerY(), size)
                // The card stays in the current row only if its right edge stays within the
                // viewport.
                if (right.x + size.x <= viewport.right) {
                    position = right
                    rowIndex = endPoints.rowIndex
                } else {
                    position = ClipLayoutUtils.getBottomSidePosition(desktopMetrics,
                        endPoints.firstBounds.centerX(), endPoints.firstBounds.bottom, size)
                    // A new row lines up with the left edge of the previous row's first card.
                    position.x = endPoints.firstBounds.left
                    rowIndex = endPoints.rowIndex + 1
                }
            }
            lastPosition = position
            val bounds = RectF(position.x, position.y, position.x + size.x, position.y + size.y)
            clipLayoutGroup.add(rowIndex, clip.id, bounds)
            pendingBounds.element?.put(clip, Math2D.roundRect(bounds))
            // Example: a card 200 wide with entranceViewDirX 0 starts with its centre on the point
            // (left = x − 100). With 1, its left edge is on the point; with −1, its right edge is.
            if (entrance != null && entrancePoint != null) {
                // The card starts beside the view it came from, on the side the transition names.
                clip.setClipLeftTop(entrancePoint.x + (entrance.entranceViewDirX - 1) * size.x * 0.5f,
                    entrancePoint.y + (entrance.entranceViewDirY - 1) * size.y * 0.5f)
                val onUpdate = PendingClipsRunnable(top, pendingBounds, this)
                clip.clipTransition = if (entrance.transitionType == Clip.EntranceTransitionType.ZOOM) {
                    Clip.Transition.zoom(clip.clipLeft, clip.clipTop, entrance.entranceViewRatioX,
                        position.x, position.y, 1f, onUpdate)
                } else {
                    Clip.Transition.slide(clip.clipLeft, clip.clipTop, position.x, position.y, onUpdate)
                }
            } else {
                clip.setClipLeftTop(position.x, position.y)
            }
        }
        // Clips are added to the note only after every position and transition has been set.
        note.addAll(pending)
    }

    /**
     * The desktop point at the centre of the view an entering clip came from; none without one.
     */
    private fun getEntrancePoint(entrance: Clip.EntranceTransition): PointF? {
        // An id of -1 means there is no view to enter from.
        if (entrance.entranceViewId == -1) return null
        val view = rootView.findViewById<View>(entrance.entranceViewId) ?: return null
        val own = IntArray(2)
        val other = IntArray(2)
        getLocationInWindow(own)
        view.getLocationInWindow(other)
        // The difference of the two window locations puts the other view's centre in this view's
        // coordinates, which are then inverted into desktop ones.
        return scaleTranslation.invert().transformPoint(
            other[0] - own[0] + view.width * 0.5f, other[1] - own[1] + view.height * 0.5f)
    }

    private fun updateClipVisibleSizes() {
        val bounds = RectF()
        for (i in 0 until panel.childCount) {
            val view = panel.getChildAt(i) as? ClipView ?: continue
            val clip = view.clip ?: continue
            // The card's layout size is taken as its size in desktop units.
            bounds.set(clip.clipLeft, clip.clipTop, clip.clipLeft + view.layoutParams.width, clip.clipTop + view.layoutParams.height)
            // Visible size is in view pixels. For example, a card 200 wide at scale 0.5 is 100.
            view.setVisibleSize(RectF.intersects(viewport, bounds),
                PointF(bounds.width() * scaleTranslation.scaleX, bounds.height() * scaleTranslation.scaleY))
        }
    }

    // endregion

    // region viewport

    fun updateViewport() {
        // Example: at scale 2 with translateX 100, an 800-wide view shows desktop x from -50 to
        // 350.
        viewport.set(scaleTranslation.invert().transformRect(0f, 0f, width.toFloat(), height.toFloat()))
    }

    fun stopScroll() {
        scroller.forceFinished(true)
    }

    fun stopAnimation() {
        zoomAnimator?.cancel()
        zoomAnimator = null
    }

    /**
     * Ends a pan or pinch: a fling glides on within the bounds that keep the content in sight,
     * otherwise the transform is brought back within them.
     */
    fun endManipulation() {
        val hasFling = accumulator.hasFling
        accumulator.endManipulation()
        if (hasFling && !contentBounds.isEmpty) {
            val limits = getTranslationLimits(scaleTranslation.scaleX)
            // The scroller runs on the translation itself, rounded to whole pixels, with the
            // limits as its min and max.
            scroller.fling(Math.round(scaleTranslation.translateX), Math.round(scaleTranslation.translateY),
                Math.round(accumulator.velocityX), Math.round(accumulator.velocityY),
                Math.round(limits.left), Math.round(limits.right), Math.round(limits.top), Math.round(limits.bottom))
            postInvalidateOnAnimation()
        } else {
            clipZoom()
        }
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Only the translation glides; the scale set at the end of the manipulation is kept.
            scaleTranslation = ScaleTranslation(scaleTranslation.scaleX, scaleTranslation.scaleY,
                scroller.currX.toFloat(), scroller.currY.toFloat())
            // Frames keep coming until the scroller reports that it has finished.
            postInvalidateOnAnimation()
        }
    }

    /**
     * The translations at which the content still reaches a quarter of the view's size into it.
     */
    private fun getTranslationLimits(scale: Float): RectF {
        // Example: in a 1000-wide view at scale 1 with content from 0 to 2000, translateX runs
        // from -1750 (content's right edge at 250) to 750 (content's left edge at 750).
        val marginX = width * 0.25f
        val marginY = height * 0.25f
        return RectF(marginX - contentBounds.right * scale, marginY - contentBounds.bottom * scale,
            width - marginX - contentBounds.left * scale, height - marginY - contentBounds.top * scale)
    }

    /**
     * Shows the whole content, at most at full size, in the part of the view that the side menu,
     * the tool bar and the status bar leave free.
     */
    fun fitToZoom() {
        stopScroll()
        stopAnimation()
        if (width <= 0 || height <= 0) {
            // Before layout, this tries once more after a post. If the view still has no size
            // then, it gives up.
            post { if (width > 0 && height > 0) fitToZoom() }
            return
        }
        updateContentBounds()
        // Empty content would make the scale below a division by zero, so the identity is used
        // instead.
        if (contentBounds.isEmpty) {
            scaleTranslation = ScaleTranslation.IDENTITY
            return
        }
        // The left inset is the wider of the tool bar and the side menu. The right inset is the
        // tool bar width alone.
        val left = Math.max(desktopMetrics.avoidToolBarWidth, (listener?.onQuerySideMenuWidth() ?: 0).toFloat())
        val top = desktopMetrics.avoidStatusBarHeight
        val area = Math2D.uniformRect(contentBounds.width(), contentBounds.height(),
            left, top, width - left - desktopMetrics.avoidToolBarWidth, height - top)
        // Content smaller than the area is never enlarged past full size. Below MIN_SCALE, the
        // content may overflow the area.
        val scale = Math2D.clamp(area.width() / contentBounds.width(), MIN_SCALE, 1f)
        // This centres the content's bounds in the area.
        scaleTranslation = ScaleTranslation(scale, scale,
            area.centerX() - contentBounds.centerX() * scale, area.centerY() - contentBounds.centerY() * scale)
    }

    /**
     * Brings the transform back within the scale range and the translation limits.
     */
    fun clipZoom() {
        // With no content, there are no limits to keep, so the view returns to the identity.
        if (contentBounds.isEmpty) {
            animateTo(ScaleTranslation(1f, 1f, 0f, 0f))
            return
        }
        // The scale is clamped first because the limits depend on it.
        val scale = Math2D.clamp(scaleTranslation.scaleX, MIN_SCALE, MAX_SCALE)
        val limits = getTranslationLimits(scale)
        animateTo(ScaleTranslation(scale, scale,
            Math2D.clamp(scaleTranslation.translateX, limits.left, limits.right),
            Math2D.clamp(scaleTranslation.translateY, limits.top, limits.bottom)))
    }

    /**
     * Scrolls the least distance that brings the given desktop bounds into the viewport.
     */
    fun ensureVisible(bounds: RectF) {
        updateViewport()
        if (viewport.contains(bounds)) return
        var dx = 0f
        var dy = 0f
        // When the bounds are wider than the viewport, the left edge wins; when taller, the top
        // edge wins.
        if (bounds.left < viewport.left) dx = viewport.left - bounds.left
        else if (bounds.right > viewport.right) dx = viewport.right - bounds.right
        if (bounds.top < viewport.top) dy = viewport.top - bounds.top
        else if (bounds.bottom > viewport.bottom) dy = viewport.bottom - bounds.bottom
        // dx and dy are desktop units and are turned into pixels by the scale. Example: left 40
        // against a viewport left of 100 at scale 2 moves translateX by +120.
        animateTo(ScaleTranslation(scaleTranslation.scaleX, scaleTranslation.scaleY,
            scaleTranslation.translateX + dx * scaleTranslation.scaleX,
            scaleTranslation.translateY + dy * scaleTranslation.scaleY))
    }

    private fun animateTo(target: ScaleTranslation) {
        // A running animation is cancelled. The new one starts from wherever that one left the
        // transform, so there is no jump.
        stopAnimation()
        val from = scaleTranslation
        if (from == target) return
        zoomAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = ZOOM_DURATION
            addUpdateListener {
                val t = it.animatedValue as Float
                scaleTranslation = ScaleTranslation(
                    Math2D.lerp(from.scaleX, target.scaleX, t), Math2D.lerp(from.scaleY, target.scaleY, t),
                    Math2D.lerp(from.translateX, target.translateX, t), Math2D.lerp(from.translateY, target.translateY, t))
            }
            start()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateViewport()
        updateClipVisibleSizes()
    }

    // endregion

    // region dragging

    /**
     * Puts every clip moved by the drag back where it started.
     */
    fun rollBackDragging(clips: DroppedClips) {
        val note = note ?: return
        // Positions are read by index in movedClipIds order. An id no longer in the note is
        // skipped.
        clips.movedClipIds.forEachIndexed { i, id ->
            val clip = note.get(id) ?: return@forEachIndexed
            val left = clips.movedFromPositions[i * 2]
            val top = clips.movedFromPositions[i * 2 + 1]
            val view = panel.findClipView(id)
            if (view != null) {
                // A shown card is moved through its translation. A clip without a card is moved
                // directly.
                view.translationX = left
                view.translationY = top
            } else {
                clip.setClipLeftTop(left, top)
            }
        }
        afterClipsMoved()
    }

    /**
     * The dropped clips are sent from the button: they slide back to where they started while the
     * button flashes.
     */
    fun startSendDocsAnimation(clips: DroppedClips, button: ClipEndPointButton?) {
        val note = note ?: return
        clips.movedClipIds.forEachIndexed { i, id ->
            val clip = note.get(id) ?: return@forEachIndexed
            val view = panel.findClipView(id)
            // A clip without a card jumps straight back, with no slide.
            if (view == null) {
                clip.setClipLeftTop(clips.movedFromPositions[i * 2], clips.movedFromPositions[i * 2 + 1])
                return@forEachIndexed
            }
            clip.beginSendAnimation()
            clip.clipTransition = Clip.Transition.slide(clip.clipLeft, clip.clipTop,
                clips.movedFromPositions[i * 2], clips.movedFromPositions[i * 2 + 1],
                Runnable { connectionRenderer.invalidate() },
                Runnable {
                    clip.endSendAnimation()
                    afterClipsMoved()
                })
            view.applyClipState()
        }
        button?.startFlash(SEND_FLASH_DURATION)
    }

    private fun afterClipsMoved() {
        updateContentBounds()
        updateAllClipPorts()
        // Every card reapplies its state, since ports and folding may have changed beyond the
        // moved clips.
        for (i in 0 until panel.childCount) {
            (panel.getChildAt(i) as? ClipView)?.applyClipState()
        }
        connectionRenderer.invalidate()
    }

    private fun hitTestClipView(x: Float, y: Float): ClipView? {
        // The touch point moves from view coordinates into desktop coordinates.
        val point = scaleTranslation.invert().transformPoint(x, y)
        // Children are searched from last to first, so the card drawn on top (a dragged card
        // brought to the front) is hit first.
        for (i in panel.childCount - 1 downTo 0) {
            val view = panel.getChildAt(i) as? ClipView ?: continue
            val clip = view.clip ?: continue
            // Hidden cards and cards in a transition cannot be picked up.
            if (view.visibility != View.VISIBLE || clip.inClipTransition) continue
            // Right and bottom edges are exclusive.
            if (point.x >= clip.clipLeft && point.x < clip.clipLeft + view.width &&
                point.y >= clip.clipTop && point.y < clip.clipTop + view.height) {
                return view
            }
        }
        return null
    }

    /**
     * The card whose connector roll or group grip the touch area meets, and whether it is the grip.
     */
    private fun hitTestHandle(x: Float, y: Float): Pair<ClipView, Boolean>? {
        // The test runs in view coordinates, so the touch area keeps its size at any zoom.
        val area = desktopMetrics.getHitTestArea(x, y)
        for (i in panel.childCount - 1 downTo 0) {
            val view = panel.getChildAt(i) as? ClipView ?: continue
            val clip = view.clip ?: continue
            if (view.visibility != View.VISIBLE || clip.inClipTransition) continue
            // The connector roll is tested before the grip and wins wherever both are hit.
            if (NodeUtils.hasConnectorRoll(clip) && RectF.intersects(area, scaleTranslation.transformRect(
                    desktopMetrics.getConnectorRollBounds(clip.clipLeft, clip.clipTop, view.width.toFloat())))) {
                return Pair(view, false)
            }
            if (NodeUtils.hasGroupGrip(clip) && RectF.intersects(area, scaleTranslation.transformRect(
                    desktopMetrics.getGroupGripBounds(clip.clipLeft, clip.clipTop, view.height.toFloat())))) {
                return Pair(view, true)
            }
        }
        return null
    }

    private fun hitTestAttachment(x: Float, y: Float): AttachmentViewType {
        // The trash box is tested first and wins over any button it overlaps.
        if (isInside(trashBox, x, y)) return AttachmentViewType.TRASH_BOX
        val root = rootView
        if (isInside(root.findViewById(R.id.desktop_frame_material_button), x, y)) return AttachmentViewType.MATERIAL
        if (isInside(root.findViewById(R.id.desktop_frame_submission_button), x, y)) return AttachmentViewType.SUBMISSION
        if (isInside(root.findViewById(R.id.desktop_frame_share_button), x, y)) return AttachmentViewType.SHARE
        return AttachmentViewType.NONE
    }

    private fun isInside(view: View?, x: Float, y: Float): Boolean {
        // A missing view, or one not shown, is never hit.
        if (view == null || !view.isShown) return false
        val own = IntArray(2)
        val other = IntArray(2)
        getLocationInWindow(own)
        view.getLocationInWindow(other)
        // The button's offset is in this view's coordinates, where the touch point is.
        val left = other[0] - own[0]
        val top = other[1] - own[1]
        return x >= left && x < left + view.width && y >= top && y < top + view.height
    }

    private fun appealAttachment(type: AttachmentViewType) {
        trashBox.appeal(type == AttachmentViewType.TRASH_BOX)
        val root = rootView
        (root.findViewById<View>(R.id.desktop_frame_material_button) as? ClipEndPointButton)?.appeal(type == AttachmentViewType.MATERIAL)
        (root.findViewById<View>(R.id.desktop_frame_submission_button) as? ClipEndPointButton)?.appeal(type == AttachmentViewType.SUBMISSION)
        (root.findViewById<View>(R.id.desktop_frame_share_button) as? ClipEndPointButton)?.appeal(type == AttachmentViewType.SHARE)
    }

    private fun beginDragging(pointerId: Int, clipView: ClipView, x: Float, y: Float, byGrip: Boolean) {
        val clip = clipView.clip ?: return
        // A grip always moves the whole group, and so does a card that is the top of a folded
        // group.
        val isGroup = byGrip || clip.isFolded && NodeUtils.isTopOfGroup(clip)
        val moved = if (isGroup) clip.enumerateUntilEndOfGroup().toList() else listOf(clip)
        dragManager.capture(pointerId, clipView)
        dragItems.put(pointerId, DragItem(clipView, clip, isGroup, moved, x, y, byGrip))
        // The card goes to the end of the panel's children, so it is drawn above the others and
        // hit first.
        clipView.bringToFront()
        // The trash box shows while any drag is held.
        trashBox.visibility = View.VISIBLE
    }

    private fun moveDragging(pointerId: Int, x: Float, y: Float) {
        val item = dragItems[pointerId] ?: return
        // The card stays put until the pointer has gone the move threshold, then catches up.
        if (!item.isMoving) {
            // The threshold is in view pixels, whatever the zoom.
            if (Math2D.vectorLength(x - item.lastX, y - item.lastY) < desktopMetrics.clipMoveThreshold) return
            item.isMoving = true
        }
        // Pointer pixels become desktop units. For example, 30 px at scale 0.5 moves the clips 60.
        val dx = (x - item.lastX) / scaleTranslation.scaleX
        val dy = (y - item.lastY) / scaleTranslation.scaleY
        item.lastX = x
        item.lastY = y
        for (clip in item.movedClips) {
            val view = panel.findClipView(clip.id)
            if (view != null) view.moveBy(dx, dy) else clip.setClipLeftTop(clip.clipLeft + dx, clip.clipTop + dy)
        }
        // The target is chosen by the pointer's position, not by the card's bounds.
        item.attachment = hitTestAttachment(x, y)
        appealAttachment(item.attachment)
        // Ports are updated from the first through the last moved clip.
        portUpdater.updatePortsForDragging(item.movedClips.first(), item.movedClips.last())
        connectionRenderer.invalidate()
    }

    private fun endDragging(pointerId: Int, canceled: Boolean) {
        val item = dragItems[pointerId] ?: return
        dragItems.remove(pointerId)
        appealAttachment(AttachmentViewType.NONE)
        // The trash box hides only when the last drag ends.
        if (dragItems.size() == 0) trashBox.visibility = View.INVISIBLE
        val dropped = DroppedClips(item.clip.id, item.isGroup,
            ArrayList(item.movedClips.map { it.id }), item.fromPositions)
        // Cancel is checked first, so a cancelled drag never folds, taps or drops.
        when {
            canceled -> rollBackDragging(dropped)
            // A grip released without moving folds or unfolds the group rather than dragging it.
            !item.isMoving && item.byGrip -> {
                if (item.clip.isFolded) NodeUtils.unfoldGroup(item.clip) else NodeUtils.foldGroup(item.clip)
                afterClipsMoved()
            }
            !item.isMoving -> listener?.onClipTapped(item.clipView)
            // Positions are not restored here. The listener gets them in dropped, for
            // rollBackDragging or startSendDocsAnimation.
            item.attachment != AttachmentViewType.NONE -> listener?.onClipDropped(dropped, item.attachment)
            else -> afterClipsMoved()
        }
    }

    private fun beginConnecting(pointerId: Int, clipView: ClipView, x: Float, y: Float) {
        val clip = clipView.clip ?: return
        dragManager.capture(pointerId, clipView)
        connectItems.put(pointerId, ConnectItem(clipView, clip, x, y))
        clipView.beginConnecting()
    }

    private fun moveConnecting(pointerId: Int, x: Float, y: Float) {
        val item = connectItems[pointerId] ?: return
        item.x = x
        item.y = y
        connectionRenderer.invalidate()
    }

    /**
     * Dropped on another card, the connection joins the two: the held card (or the end of its
     * folded group) goes on to the card it was dropped on.
     */
    private fun endConnecting(pointerId: Int, canceled: Boolean) {
        val item = connectItems[pointerId] ?: return
        connectItems.remove(pointerId)
        item.clipView.endConnecting()
        // A cancelled connection looks for no card and joins nothing.
        val outlet = if (canceled) null else hitTestClipView(item.x, item.y)?.clip
        // Positions and ports are refreshed only when connect reports success.
        if (outlet != null && NodeUtils.connect(item.clip, true, outlet, NodeUtils.As.SAME_GROUP_IF_POSSIBLE)) {
            afterClipsMoved()
        }
        connectionRenderer.invalidate()
    }

    /**
     * This view takes every touch, so cards never get touch events of their own.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The action index names the pointer that went down or up. Moves handle all pointers
        // below.
        val index = event.actionIndex
        val pointerId = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = event.getX(index)
                val y = event.getY(index)
                // During a pinch, a new pointer joins the desktop and never picks up a card.
                val handle = if (accumulator.isScaling) null else hitTestHandle(x, y)
                val clipView = if (accumulator.isScaling) null else handle?.first ?: hitTestClipView(x, y)
                // A card already held by another pointer cannot be taken, so this pointer goes to
                // the desktop instead.
                if (clipView != null && !dragManager.isCapturing(clipView)) {
                    // A roll starts a connection. A grip or the card body starts a drag.
                    if (handle != null && !handle.second) {
                        beginConnecting(pointerId, clipView, x, y)
                    } else {
                        beginDragging(pointerId, clipView, x, y, handle != null)
                    }
                } else {
                    dragManager.capture(pointerId, DesktopDraggingView)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Each pointer is offered to both; one holding neither a card nor a connection is
                // ignored by both.
                for (i in 0 until event.pointerCount) {
                    moveDragging(event.getPointerId(i), event.getX(i), event.getY(i))
                    moveConnecting(event.getPointerId(i), event.getX(i), event.getY(i))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                val canceled = event.actionMasked == MotionEvent.ACTION_CANCEL
                if (canceled) {
                    // This walks backwards because each end removes its entry from the array.
                    for (i in dragItems.size() - 1 downTo 0) endDragging(dragItems.keyAt(i), true)
                    for (i in connectItems.size() - 1 downTo 0) endConnecting(connectItems.keyAt(i), true)
                } else {
                    endDragging(pointerId, false)
                    endConnecting(pointerId, false)
                }
            }
        }
        // Only desktop pointers pan and pinch; a held card keeps its pointer to itself.
        if (dragManager.isDesktopCaptured || event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Every ACTION_DOWN reaches the detectors, even on a card, so each gesture starts
            // fresh in them.
            scaleGestureDetector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
        }
        when (event.actionMasked) {
            // The pointer is released after the detectors ran, so it still counts as a desktop
            // pointer for this event.
            MotionEvent.ACTION_POINTER_UP -> dragManager.release(pointerId)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The last pointer up clears every capture, including any that were left behind.
                dragManager.clear()
                if (accumulator.isManipulating) endManipulation()
            }
        }
        return true
    }

    // endregion

    override fun onSaveInstanceState(): Parcelable? {
        return SavedState(super.onSaveInstanceState()).also {
            it.scaleTranslation = scaleTranslation
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val saved = state as? SavedState
        // A state that is not a SavedState goes to the superclass unchanged.
        super.onRestoreInstanceState(saved?.superState ?: state)
        saved?.scaleTranslation?.let { scaleTranslation = it }
    }

    class SavedState : View.BaseSavedState {
        var scaleTranslation: ScaleTranslation? = null

        constructor(superState: Parcelable?) : super(superState)

        private constructor(source: Parcel) : super(source) {
            scaleTranslation = source.readParcelable(ScaleTranslation::class.java.classLoader)
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            // This is written after the superclass state, the order in which the Parcel
            // constructor reads it back.
            out.writeParcelable(scaleTranslation, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState = SavedState(source)
                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        private const val MIN_SCALE = 0.25f
        private const val MAX_SCALE = 2f
        private const val ZOOM_DURATION = 300L
        private const val SEND_FLASH_DURATION = 1000L
        private const val TRASH_BOX_SIZE_DP = 64
        private const val CONNECTION_COLOR = 0xFF808080.toInt()
    }
}
