/*
 * Draws a horizontally scrollable strip of clip thumbnails for the slide supplied by a SlideHost,
 * with optional previous and next flip buttons at its ends, and turns touches into scrolling,
 * flinging and clip selection. Each clip has its own SlideThumbnailViewItemRenderer, which
 * slideObserver rebuilds or patches whenever the host reports slide or clip changes. The scroll
 * position is the field translateX, kept between getMinX() and 0. onDraw hands translateX to every
 * renderer, and the hit tests subtract it from touch x so they work in content coordinates. The
 * same layout arithmetic is repeated in updateContentWidth, onDraw, the hit tests,
 * ensureVisibleItem and initTranslation, so any change to cell spacing has to be made in each of
 * them. Nothing scrolls or hit-tests until the first onLayout with a non-zero size sets
 * isLayouted.
 */
package tv.dratenix.loilonote.editor

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.widget.OverScroller
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.submission.SubmissionFlipButtonRenderer
import tv.dratenix.utils.Math2D

class SlideThumbnailView : View {

    // Core properties.

    private val cellWidth = context.resources.getDimensionPixelSize(R.dimen.thumbnail_view_width)
    private val cellHeight = context.resources.getDimensionPixelSize(R.dimen.thumbnail_view_height)
    private val selectionCellWidth = context.resources.getDimensionPixelSize(R.dimen.thumbnail_view_selection_width)
    private val selectionCellHeight = context.resources.getDimensionPixelSize(R.dimen.thumbnail_view_selection_height)
    /**
     * The extra width of the selected cell, for example 120 - 100 = 20. updateContentWidth
     * reserves only half of it, and ensureVisibleItem uses the same half when it aims at a left
     * edge.
     */
    private val widthDiff = selectionCellWidth - cellWidth

    private val cellMarginH = context.resources.getDimensionPixelSize(R.dimen.thumbnail_view_margin_h)
    private val groupDivider = context.resources.getDimensionPixelSize(R.dimen.thumbnail_group_divider)

    /**
     * A single palette is shared by every item renderer this view creates, including the ones
     * rebuilt by slideObserver.
     */
    internal val palette = SlideThumbnailViewItemRenderer.Palette(context)

    // Internal methods.

    internal fun getMinX(): Int = Math.min(0, width - contentWidth)

    // Public properties.

    var slideHost: SlideHost? = null
        set(value) {

            // Setting the same host again is a no-op, so observers are never registered twice on
            // one host.
            if (field == value)
                return

            // The old host's observers and renderers are torn down before the field changes. Each
            // renderer's invalidation callback is cleared before release, so a released renderer
            // no longer calls invalidate() on this view.
            field?.unregisterSlideObserver(slideObserver)
            field?.unregisterPlaybackPositionObserver(playbackPositionObserver)

            itemRenderers.forEach {
                it.setOnInvalidated(null)
                it.release()
            }
            itemRenderers.clear()

            // The first and last visible positions are reset to -1 so ensureVisibleItem does
            // nothing until onDraw has measured the new renderers.
            contentWidth = 0
            firstPosition = -1
            lastPosition = -1

            field = value

            value?.also { slideHost ->

                slideHost.slide?.forEach {
                    val renderer = SlideThumbnailViewItemRenderer(context, palette, it)
                    renderer.setOnInvalidated { invalidate() }
                    itemRenderers.add(renderer)
                }

                slideHost.registerSlideObserver(slideObserver)
                slideHost.registerPlaybackPositionObserver(playbackPositionObserver)
            }

            // updateContentWidth must run before initTranslation, because the centring clamp uses
            // contentWidth through getMinX(). Here getMinX() is min(0, width - contentWidth), for
            // example -500 for width 300 and content 800.
            updateContentWidth()
            initTranslation()

            requestLayout()
            invalidate()
        }
    /**
     * A second name for the property setter. The JVM name avoids a clash with the setter that
     * Kotlin generates for slideHost.
     */
    @JvmName("changeSlideHost") fun setSlideHost(slideHost: SlideHost?) { this.slideHost = slideHost }

    // Construction.

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    // Internal properties.

    private var isLayouted = false

    /**
     * Holds one renderer per clip, in the same order as the clips in the slide. Every index-based
     * layout loop relies on that order.
     */
    internal val itemRenderers = ArrayList<SlideThumbnailViewItemRenderer>()
    /**
     * The horizontal scroll offset of the content in pixels. It is 0 at the left end and negative
     * when scrolled, and every writer clamps it to [getMinX(), 0].
     */
    internal var translateX = 0f

    /**
     * Indices of the first and last renderers that reported themselves visible during the last
     * onDraw, or -1 if none did.
     */
    private var firstPosition = -1
    private var lastPosition = -1

    private var contentWidth = 0

    // internal functions.

    fun setNeighbours(hasPrevious: Boolean, hasNext: Boolean) {

        // The content width and layout change only when either flag actually changes, since each
        // flip button adds getWidthWithinSeparator() to contentWidth.
        if (this.hasPrevious == hasPrevious && this.hasNext == hasNext)
            return

        this.hasPrevious = hasPrevious
        this.hasNext = hasNext
        updateContentWidth()
        requestLayout()
        invalidate()
    }

    /**
     * Scrolls just far enough to bring the cell at index into view. It is called when the current
     * clip changes and uses the visible range recorded by the last onDraw.
     */
    internal fun ensureVisibleItem(index: Int) {

        // Returns early before the first layout or draw, or when there are no renderers, because
        // firstPosition and lastPosition would then be meaningless.
        if (!isLayouted || width <= 0 || height <= 0 || itemRenderers.size <= 0 || firstPosition < 0 || lastPosition < 0)
            return

        (if (index >= 0) index else return).also {

            // When all content fits, it is centred and cannot scroll, so there is nothing to
            // reveal.
            if (width >= contentWidth)
                return

            // The cell lies off the left side. The loop sums the widths up to the end of the cell,
            // including its trailing margin, counting the target cell as cellWidth - widthDiff /
            // 2. For example, with margin 4, cell 100, widthDiff 20 and index 2, the sum is 24 +
            // 100 + 100 + 90 = 314.
            if (it < firstPosition) {

                var contentWidth = if (hasPrevious) flipButtonRenderer.getWidthWithinSeparator() else 0

                for (i in 0..it) {

                    // A group divider goes before a cell when the previous clip's
                    // asDifferentGroup() is true.
                    itemRenderers[i].clip.prev?.also { previousClip ->
                        if (previousClip.asDifferentGroup())
                            contentWidth += groupDivider
                    }
                    contentWidth += cellMarginH
                    contentWidth += (if (i == index) cellWidth - widthDiff / 2 else cellWidth)
                    contentWidth += cellMarginH
                }

                // Continuing the example, -314 + 100 + 4 gives translateX = -210 before clamping
                // to [getMinX(), 0].
                translateX = Math2D.clamp(-contentWidth.toFloat() + cellWidth + cellMarginH, getMinX().toFloat(), 0f) // index に対応するセルが左端に収まるように調整。

            } else if (lastPosition < it) {

                // The cell lies off the right side. The sum is the same, but here the target
                // counts at full selectionCellWidth, because its right edge is the one that must
                // be shown.
                var contentWidth = if (hasPrevious) flipButtonRenderer.getWidthWithinSeparator() else 0

                for (i in 0..it) {

                    itemRenderers[i].clip.prev?.also { previousClip ->
                        if (previousClip.asDifferentGroup())
                            contentWidth += groupDivider
                    }
                    contentWidth += cellMarginH
                    contentWidth += (if (i == index) selectionCellWidth else cellWidth)
                    contentWidth += cellMarginH
                }

                // For example, with width 300 and a sum of 24 + 100 + 100 + 120 = 344, translateX
                // becomes 300 - 344 + 4 = -40.
                translateX = Math2D.clamp(width.toFloat() - contentWidth + cellMarginH, getMinX().toFloat(), 0f) // index に対応するセルが右端に収まるように調整。
            }

            postInvalidateOnAnimation()
        }
    }

    /**
     * Recomputes the total content width from the flip buttons, cells, margins and group dividers.
     * Callers run it after any change to renderers or neighbours.
     */
    internal fun updateContentWidth() {

        contentWidth = 0

        if (hasPrevious)
            contentWidth += flipButtonRenderer.getWidthWithinSeparator()

        if (hasNext)
            contentWidth += flipButtonRenderer.getWidthWithinSeparator()

        itemRenderers.forEach {

            contentWidth += cellWidth
            contentWidth += cellMarginH
            contentWidth += cellMarginH

            // Here the divider is added after a cell when the next clip's asDifferentGroup() is
            // true.
            it.clip.next?.also { nextClip ->
                if (nextClip.asDifferentGroup())
                    contentWidth += groupDivider
            }
        }

        contentWidth += widthDiff / 2

        // After a size change the old offset may fall outside the new range, so it is re-clamped.
        // Before the first layout, width is not yet valid, so it is left alone.
        if (isLayouted)
            translateX = Math2D.clamp(translateX, getMinX().toFloat(), 0f)
    }

    /**
     * Positions the strip so the current clip's cell is centred in the view, within the scroll
     * limits.
     */
    internal fun initTranslation() {

        if (!isLayouted || width <= 0 || height <= 0 || itemRenderers.size <= 0)
            return

        // A missing host, a missing slide or no current clip all give -1, which resets the scroll
        // to the left end.
        val currentClipPosition = slideHost?.slide?.currentIndex ?: -1

        if (currentClipPosition < 0 || width >= contentWidth) {
            translateX = 0f
            return
        }

        // offset ends at the right of the current cell, including its trailing margin. Its centre
        // is therefore offset - cellMarginH - cellWidth / 2.
        var offset = if (hasPrevious) flipButtonRenderer.getWidthWithinSeparator() else 0

        for (i in 0..currentClipPosition) {

            itemRenderers[i].clip.prev?.also { previousClip ->
                if (previousClip.asDifferentGroup())
                    offset += groupDivider
            }
            offset += cellMarginH
            offset += cellWidth
            offset += cellMarginH
        }

        // For example, with width 300, cell 100, margin 4 and current index 1, offset is 216, so
        // translateX = 150 + 50 - 216 + 4 = -12.
        translateX = Math2D.clamp(width * 0.5f + cellWidth * 0.5f - offset + cellMarginH, getMinX().toFloat(), 0f) // index に対応するセルが中央に収まるように調整。
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        super.onLayout(changed, left, top, right, bottom)

        if (width <= 0 || height <= 0)
            return

        // The first layout with a real size is the earliest moment initTranslation can work. Later
        // layouts only re-clamp, so the user's scroll position is kept.
        if (!isLayouted) {
            isLayouted = true
            initTranslation()
        } else
            translateX = Math2D.clamp(translateX, getMinX().toFloat(), 0f)
    }

    private val workRect = RectF()

    private var hasPrevious = false

    private var hasNext = false

    /**
     * Kotlin runs property initializers in declaration order, so this depends on cellMarginH being
     * declared above it.
     */
    private var flipButtonRenderer = SubmissionFlipButtonRenderer(context, cellMarginH)

    /**
     * Lays the items out from left to right in a local x cursor that shadows the field. The scroll
     * offset is passed separately to each renderer as this.translateX.
     */
    override fun onDraw(canvas: Canvas?) {

        // These are cleared on every draw, even one without a canvas, so stale visibility is never
        // left for ensureVisibleItem.
        firstPosition = -1
        lastPosition = -1

        if (canvas == null)
            return

        val slide = slideHost?.slide
        val currentIndex = slide?.currentIndex ?: -1
        val currentTimeUs = slideHost?.currentTimeUs
        val clipRangeUs = slide?.currentClip?.playbackRange

        val now = System.currentTimeMillis()

        var isAnimating = false

        // Content narrower than the view starts centred. For example, width 400 and content 300
        // start at x = 50.
        var translateX = if (width > contentWidth) Math.round(width * 0.5f - contentWidth * 0.5f) else 0

        if (hasPrevious)
            // The previous button's renderer returns the x where the first cell's leading margin
            // begins.
            translateX = flipButtonRenderer.drawPreviousButton(canvas, translateX, selectionCellHeight, this.translateX)

        itemRenderers.forEachIndexed { index, it ->

            val selected = currentIndex == index

            val left = translateX + cellMarginH
            val rightWithoutMargin = left + (if (selected) selectionCellWidth else cellWidth)
            // Unselected cells are shifted down so that all cells share the bottom edge at
            // selectionCellHeight. The selected cell is taller and starts at 0.
            val top = if (selected) 0 else (selectionCellHeight - cellHeight)
            translateX = rightWithoutMargin + cellMarginH

            workRect.set(left.toFloat(), top.toFloat(), rightWithoutMargin.toFloat(), selectionCellHeight.toFloat())
            // The renderer reports whether its cell was visible. That result alone fills
            // firstPosition and lastPosition.
            val visible = it.draw(canvas, width, height, workRect, this.translateX, selected, currentTimeUs, clipRangeUs, isManipulating, inFling, now)

            if (visible) {
                if (firstPosition < 0)
                    firstPosition = index
                lastPosition = index
            }

            // If any renderer is still animating, one more frame is requested after the loop.
            if (it.isAnimating())
                isAnimating = true

            it.clip.next?.also { nextClip ->
                if (nextClip.asDifferentGroup())
                    translateX += groupDivider
            }
        }

        if (hasNext)
            flipButtonRenderer.drawNextButton(canvas, translateX, selectionCellHeight, this.translateX)

        if (isAnimating)
            postInvalidateOnAnimation()
    }

    /**
     * Tells whether a point in content coordinates lies on the strip. onDown uses it to decide
     * whether to capture a gesture.
     */
    fun hitTestClientRect(x: Float, y: Float): Boolean {

        if (!isLayouted || width <= 0 || height <= 0 || itemRenderers.size <= 0)
            return false

        // When the content is centred, the rect covers only the content span, starting at the
        // centring offset and widened by the buttons, cells and dividers.
        if (width > contentWidth) {

            val left = Math.round(width * 0.5f - contentWidth * 0.5f)

            workRect.set(left.toFloat(), 0f, left.toFloat(), height.toFloat())

            if (hasPrevious)
                workRect.right += flipButtonRenderer.getWidthWithinSeparator()

            for (i in 0 until itemRenderers.size) {
                workRect.right += cellWidth + cellMarginH + cellMarginH
                itemRenderers[i].clip.next?.also { nextClip ->
                    if (nextClip.asDifferentGroup())
                        workRect.right += groupDivider
                }
            }

            if (hasNext)
                workRect.right += flipButtonRenderer.getWidthWithinSeparator()

            return workRect.contains(x, y)
        }

        // When the content fills the view, any x counts, and only the vertical range is checked.
        return 0 <= y && y <= height
    }

    /**
     * The previous button's rect starts one margin after the content's left edge and is
     * buttonWidth wide. It spans the full height of the view.
     */
    fun hitTestPreviousButton(x: Float, y: Float): Boolean {

        if (!isLayouted || width <= 0 || height <= 0 || itemRenderers.size <= 0 || !hasPrevious)
            return false

        var left = if (width > contentWidth) Math.round(width * 0.5f - contentWidth * 0.5f) else 0

        left += cellMarginH

        workRect.set(left.toFloat(), 0f, (left + flipButtonRenderer.buttonWidth).toFloat(), height.toFloat())

        return workRect.contains(x, y)
    }

    /**
     * Returns the index of the cell under a content-coordinate point, or -1 if there is none. The
     * walk places the dividers the same way updateContentWidth does.
     */
    fun hitTestCell(x: Float, y: Float): Int {

        if (!isLayouted || width <= 0 || height <= 0 || itemRenderers.size <= 0)
            return -1

        var offset = if (width > contentWidth) Math.round(width * 0.5f - contentWidth * 0.5f) else 0

        if (hasPrevious)
            offset += flipButtonRenderer.getWidthWithinSeparator()

        for (i in 0 until itemRenderers.size) {

            offset += cellMarginH

            // Each cell's hit rect is cellWidth wide and the full view height tall, and it
            // excludes the surrounding margins.
            workRect.set(offset.toFloat(), 0f, (offset + cellWidth).toFloat(), height.toFloat())
            if (workRect.contains(x, y))
                return i

            offset += cellWidth
            offset += cellMarginH
            itemRenderers[i].clip.next?.also { nextClip ->
                if (nextClip.asDifferentGroup())
                    offset += groupDivider
            }
        }

        return -1
    }


    /**
     * Locates the next button by walking past the previous button and every cell and divider, then
     * past the separator and its margins.
     */
    internal fun hitTestNextButton(x: Float, y: Float): Boolean {

        if (!isLayouted || width <= 0 || height <= 0 || itemRenderers.size <= 0 || !hasNext)
            return false

        var offset = if (width > contentWidth) Math.round(width * 0.5f - contentWidth * 0.5f) else 0

        if (hasPrevious)
            offset += flipButtonRenderer.getWidthWithinSeparator()

        for (i in 0 until itemRenderers.size) {
            offset += cellWidth
            offset += cellMarginH
            offset += cellMarginH
            itemRenderers[i].clip.next?.also { nextClip ->
                if (nextClip.asDifferentGroup())
                    offset += groupDivider
            }
        }

        offset += cellMarginH + flipButtonRenderer.separatorWidth + cellMarginH
        offset += cellMarginH

        workRect.set(offset.toFloat(), 0f, (offset + flipButtonRenderer.buttonWidth).toFloat(), height.toFloat())

        return workRect.contains(x, y)
    }

    // Interactive properties.

    internal var isManipulating = false

    private var velocityX = 0f
    private var velocityY = 0f
    private var hasFling = false

    // Interactive methods.

    fun beginManipulation() {

        // A stale fling from the last gesture is cleared first, even when manipulation cannot
        // start.
        hasFling = false

        if (!isLayouted || width <= 0 || height <= 0 || itemRenderers.size <= 0)
            return

        isManipulating = true
    }

    /**
     * Runs on ACTION_UP. If onFling recorded a velocity, it hands the motion to the OverScroller,
     * and otherwise it just redraws.
     */
    private fun endManipulation() {

        if (!isManipulating)
            return

        isManipulating = false

        if (hasFling) {

            scroller.forceFinished(true)
            // The fling starts at the current offset with x limited to [getMinX(), 0] and y fixed
            // at 0. computeScroll then feeds the scroller's x back into translateX.
            scroller.fling(Math.round(translateX), 0, velocityX.toInt(), velocityY.toInt(), getMinX(), 0, 0, 0, 0, 0)
            inFling = true

            postInvalidateOnAnimation()
        } else
            invalidate()
    }

    fun setFling(velocityX: Float, velocityY: Float) {

        // A fling is only recorded while a manipulation is active, and onScroll starts that
        // manipulation.
        if (!isManipulating)
            return

        this.velocityX = velocityX
        this.velocityY = velocityY
        hasFling = true
    }

    // Interactive implementations.

    private var isCaptured = false
    /**
     * True while the OverScroller drives translateX. The flag is passed to the renderers in
     * onDraw.
     */
    private var inFling = false

    private val scroller = OverScroller(context)

    /**
     * Halts a running fling where it is. onDown calls it so that touching the strip stops the
     * motion.
     */
    internal fun stopScroll() {

        if (!scroller.isFinished) {
            scroller.abortAnimation()
            scroller.forceFinished(true)
            inFling = false
        }
    }

    /**
     * The framework calls this during drawing. Each call advances the scroller, copies its x into
     * translateX and asks for another frame until the fling ends.
     */
    override fun computeScroll() {

        val wasScrolled = scroller.computeScrollOffset()

        if (wasScrolled) {
            translateX = scroller.currX.toFloat()
            postInvalidateOnAnimation()
        } else
            inFling = false
    }

    /**
     * Long press is turned off below, so holding still and then dragging is still delivered as a
     * scroll.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

        override fun onDown(ev: MotionEvent): Boolean {

            // Touch x is moved into content coordinates by subtracting the scroll offset.
            isCaptured = hitTestClientRect(ev.x - translateX, ev.y)

            if (isCaptured)
                stopScroll()

            // Returning false for the down event makes onTouchEvent report it unhandled, so this
            // view gets no further events of that gesture.
            return isCaptured
        }

        override fun onShowPress(ev: MotionEvent) {
        }

        override fun onSingleTapUp(ev: MotionEvent): Boolean {
            return false
        }

        override fun onScroll(ev1: MotionEvent, ev2: MotionEvent, offsetX: Float, offsetY: Float): Boolean {

            if (!isCaptured)
                return false

            if (!isManipulating)
                beginManipulation()

            // offsetX is the previous x minus the current x, so subtracting it moves the content
            // with the finger. The result is clamped to the scroll range.
            this@SlideThumbnailView.translateX = Math2D.clamp(translateX - offsetX, getMinX().toFloat(), 0f)

            postInvalidateOnAnimation()

            return true
        }

        override fun onLongPress(ev: MotionEvent) {
        }

        override fun onFling(ev1: MotionEvent, ev2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {

            if (!isCaptured)
                return false

            setFling(velocityX, velocityY)

            return true
        }

        override fun onSingleTapConfirmed(ev: MotionEvent): Boolean {

            if (!isCaptured)
                return false

            // The tap is checked against the previous button, then the next button, then the
            // cells.
            val slideHost = this@SlideThumbnailView.slideHost ?: return false

            val currentIndex = (slideHost.slide?.currentIndex ?: -1)
            return when {
                hitTestPreviousButton(ev.x - translateX, ev.y) -> {
                    playSoundEffect(SoundEffectConstants.CLICK)
                    slideHost.flipToPreviousDocument()
                }
                hitTestNextButton(ev.x - translateX, ev.y) -> {
                    playSoundEffect(SoundEffectConstants.CLICK)
                    slideHost.flipToNextDocument()
                }
                else -> {
                    val index = hitTestCell(ev.x - translateX, ev.y)
                    when {
                        index < 0 -> false
                        // Tapping the cell that is already current is not handled and does not
                        // move.
                        index == currentIndex -> false
                        else -> {
                            playSoundEffect(SoundEffectConstants.CLICK)
                            slideHost.moveTo(index)
                        }
                    }
                }
            }
        }

        override fun onDoubleTap(ev: MotionEvent): Boolean {
            return false
        }

        override fun onDoubleTapEvent(ev: MotionEvent): Boolean {
            return false
        }

    }).apply { setIsLongpressEnabled(false) }

    /**
     * The order of steps matters here: the view's own handling comes first, and then the gesture
     * detector.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {

        if (super.onTouchEvent(ev))
            return true

        if (!isEnabled)
            return false

        // The mask 0xff keeps only the action code and drops the pointer index bits.
        val action = ev.action and 0xff

        if (action == MotionEvent.ACTION_CANCEL)
            return false

        val handled = gestureDetector.onTouchEvent(ev)

        // endManipulation runs after the detector, because the detector reports onFling while
        // handling this same up event. That way the velocity is already recorded.
        if (action == MotionEvent.ACTION_UP)
            endManipulation()

        return handled
    }

    // Internal observers.

    private val slideObserver = object : SimpleSlideObserver() {

        // The whole slide was replaced, so every renderer is rebuilt from scratch and the current
        // clip is centred again.
        override fun onSlideChanged() {

            itemRenderers.forEach {
                it.setOnInvalidated(null)
                it.release()
            }
            itemRenderers.clear()

            slideHost?.slide?.forEach {
                val renderer = SlideThumbnailViewItemRenderer(context, palette, it)
                renderer.setOnInvalidated { invalidate() }
                itemRenderers.add(renderer)
            }

            updateContentWidth()
            initTranslation()

            invalidate()
        }

        override fun onClipAdded(index: Int, clip: Clip) {

            val renderer = SlideThumbnailViewItemRenderer(context, palette, clip)
            renderer.setOnInvalidated { invalidate() }
            // The new renderer goes in at the clip's index, so the renderer list keeps the same
            // order as the slide.
            itemRenderers.add(index, renderer)

            updateContentWidth()
            requestLayout()

            invalidate()
        }

        override fun onClipsAdded(index: Int, clips: List<Clip>) {

            val renderers = clips.map {
                val renderer = SlideThumbnailViewItemRenderer(context, palette, it)
                renderer.setOnInvalidated { invalidate() }
                renderer
            }

            itemRenderers.addAll(index, renderers)

            updateContentWidth()
            requestLayout()

            invalidate()
        }

        override fun onClipRemoved(clip: Clip) {

            // The renderer is matched by clip equality. If no renderer matches, only the width and
            // layout are refreshed.
            val renderer = itemRenderers.find { it.clip == clip }
            if (renderer != null) {
                itemRenderers.remove(renderer)
                renderer.setOnInvalidated(null)
                renderer.release()
            }

            updateContentWidth()
            requestLayout()

            invalidate()
        }

        // A change of the current clip scrolls the strip just enough to show that clip's cell.
        override fun onCurrentClipChanged(index: Int, currentClip: Clip?) =
                ensureVisibleItem(index)
    }

    private val playbackPositionObserver = object : PlaybackPositionObserver {

        // The playback position is not stored here. onDraw reads slideHost.currentTimeUs on the
        // next frame.
        override fun onPlaybackPositionChanged() =
                postInvalidateOnAnimation()
    }
}
