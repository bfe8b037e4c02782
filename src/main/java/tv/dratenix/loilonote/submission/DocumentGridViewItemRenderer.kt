/*
 * Lays out, animates and paints one cell of a submission document grid, and routes scroll gestures
 * for that cell. Each draw call turns the cell rect from the host into a padded client rect, and
 * setClientRect decides whether to jump there or animate toward it using the start, target and
 * current rects. It then chooses between an absent mask, a placeholder, the document pages or a
 * hidden mask, based on the viewer, the owner, the item status and the headline reveal. Labels,
 * indicators, a border and buttons are added on top, and isDirty is set when another frame is
 * needed. Scroll calls go through whichever ScrollCapture onScrollBegin picked: drag offsets while
 * editing, or page flips on the DocumentPager.
 */
package tv.dratenix.loilonote.submission

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF

import tv.dratenix.loilonote.model.SubmissionHeadlineAndClock
import tv.dratenix.loilonote.model.SubmissionReplyState
import tv.dratenix.loilonote.model.SubmittedDocumentTag
import tv.dratenix.loilonote.model.UserStatus
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.ui.LerpColor
import tv.dratenix.loilonote.util.DrawUtils
import tv.dratenix.loilonote.util.Elapsed
import tv.dratenix.rendering.utils.PathMarkup
import tv.dratenix.utils.Math2D
import kotlin.math.max
import kotlin.math.min

/**
 * Animation state is kept in fields across draw calls, so a cell only animates if the same
 * renderer draws the same item frame after frame.
 */
class DocumentGridViewItemRenderer(
    val context: Context,
    val palette: DocumentGridViewPalette,
    val me: UserTag,
    val headlineAndClock: SubmissionHeadlineAndClock,
    val item: DocumentGridViewItem
) {
    companion object {
        /**
         * Length of one rect or background colour transition; a retarget partway through shortens
         * the next run by the time already spent (see offsetTimeSpan).
         */
        private val ANIMATION_DURATION_MILLIS = 333L
        /**
         * Subtracted from startTime when a rect animation starts, so the very first lerp already
         * sees one frame of elapsed time instead of zero.
         */
        private val ANIMATION_FRAME_PER_MILLIS = 16L
    }

    /**
     * Fired with this renderer whenever the pager asks for a redraw, so the host can tell which
     * cell changed.
     */
    var onInvalidated: ((DocumentGridViewItemRenderer) -> Unit)? = null
    /**
     * Pure pass-through to the item's callback; nothing is stored in this class.
     */
    var onPageChanged: (() -> Unit)?
        get() = item.onPageChanged
        set(callback) {
            item.onPageChanged = callback
        }

    val currentCenterX: Float
        get() = currentClientRect.centerX()
    val currentCenterY: Float
        get() = currentClientRect.centerY()
    /**
     * True while the last draw asked for another frame (background fade, pager animation, rect
     * step) or a rect animation is still running.
     */
    val isAnimating: Boolean
        get() = isDirty || inRectAnimation
    /**
     * True from an onScrollBegin that picked a capture until the next onScrollEnd or cancelScroll.
     */
    val isCaptured: Boolean
        get() = scrollCapture != null

    fun isEnabled(): Boolean = item.isEnabled(me, headlineAndClock)
    /**
     * Only DragScrollCapture answers true, so this is true only during a drag that began in
     * EDIT_COMPARING.
     */
    fun isCaptureExclusive(): Boolean
        { return scrollCapture?.isCaptureExclusive() ?: false }


    /**
     * One gesture strategy for this cell; the renderer forwards calls to it unchanged and drops
     * the reference after onScrollEnd or cancelScroll.
     */
    interface ScrollCapture {
        fun onScrollBegin()
        fun onScroll(moveX: Float, moveY: Float)
        fun onFling(velocityX: Float, velocityY: Float)
        fun onScrollEnd()
        fun cancelScroll()
        fun isCaptureExclusive(): Boolean
    }
    /**
     * Null when no gesture is active or when the state passed to onScrollBegin selected no
     * capture; the forwarding methods then do nothing.
     */
    private var scrollCapture: ScrollCapture? = null

    // drawing
    private var isDirty = false
    /**
     * Eases the document background toward the target passed in draw; every path that doesn't
     * paint the document background calls resetColor with that target instead.
     */
    private val lerpBackColor = LerpColor(ANIMATION_DURATION_MILLIS)
    /**
     * Its colour is set from lerpBackColor each frame right before it is used.
     */
    private val bgPaint = Paint().apply {
        style = Paint.Style.FILL
    }
    // animation
    private val prevCellRect = RectF() //< for animation
    /**
     * startClientRect, targetClientRect and currentClientRect drive the move; currentClientRect is
     * what gets drawn and hit-tested, and an empty current or previous rect makes the next layout
     * apply without animation.
     */
    private val startClientRect = RectF()
    private val targetClientRect = RectF()
    private val currentClientRect = RectF() //< client rect
    private var inRectAnimation = false
    /**
     * lerpRect works from startTime over ANIMATION_DURATION_MILLIS minus offsetTimeSpan.
     */
    private var startTime = 0L
    private var offsetTimeSpan = 0L
    /**
     * Built in init from the same context, palette and item; it draws the pages and handles
     * horizontal paging.
     */
    private val documentPager: DocumentPager
    // manipulating
    private var offsetX = 0.0f
    /**
     * Drag offsets are written only by DragScrollCapture and added to the editing rect in draw;
     * they are zero when no drag is running.
     */
    private var offsetY = 0.0f
    // work buffer
    private val workRect = Rect()
    /**
     * These scratch buffers are reused every frame. workRectF is overwritten in turn by the
     * editing rect, the name fit, the checkbox and the delete button. That is fine because
     * setClientRect copies what it keeps with set().
     */
    private val workRectF = RectF()
    // scroll captures
    private val dragScrollCapture = DragScrollCapture()
    /**
     * Both captures are created once and reused; onScrollBegin only switches the scrollCapture
     * reference.
     */
    private val pagingScrollCapture = PagingScrollCapture()


    init {
        // The pager's redraw callback is rewrapped, so hosts only need to listen to onInvalidated
        // on this renderer.
        documentPager = DocumentPager(this.context, this.palette, this.item)
        documentPager.onInvalidated = {
            this.onInvalidated?.invoke(this)
        }
        // Runs once so the pager starts out shown or hidden to match the item and headline;
        // nothing in this class re-runs it by itself when they change.
        updateImageVisibility()
    }
    fun setClientSize(width: Int, height: Int) {
        // Forwarded only; this class keeps no size of its own.
        documentPager.setClientSize(width, height)
    }

    /**
     * Uses the same conditions as draw's branches: the pager is shown only when a document exists
     * and the viewer may see it. For example, a student looking at a classmate's uploaded document
     * while headline.isReveal is false hits the second branch and is hidden. Unlike draw,
     * hideAnswer is not considered here.
     */
    fun updateImageVisibility() {
        val document = item.document
        if (me.id != item.user.id
            && item.status != UserStatus.GOOD
            && document == null)
        {
            documentPager.hide()
        } else if (me.isTeacher != true
            && me.id != item.user.id
            && !headlineAndClock.headline.isReveal) {
            documentPager.hide()
        } else if (document == null) {
            documentPager.hide()
        } else {
            documentPager.show()
        }
    }

    /**
     * Clearing the rects makes the next draw take its layout through the first-layout branch, so
     * the cell doesn't animate from its old position.
     */
    fun reset() {
        clearPrevClientRect()
    }

    /**
     * Each frame, compares cellRect with prevCellRect to tell a change of grid slot (animate) from
     * a pure translation, and compares the new client rect with the target or current rect. draw
     * has already checked that the rect has positive width and height.
     */
    private fun setClientRect(
        cellRect: RectF,
        left: Float, top: Float, right: Float, bottom: Float,
        isManipulating: Boolean, inFling: Boolean, currentTime: Long
    ) {
        // While dragging, the state is wiped every frame, so the empty-rect branch below copies
        // the new rect straight in and the cell follows the finger with no lag.
        if (isCaptureExclusive()) {
            // this item is captured (selected)
            clearPrevClientRect()
        }
        // Steps the running animation first; a true result from lerpRect is treated as the
        // animation having finished.
        if (inRectAnimation) {
            // animating
            if (DrawUtils.lerpRect(
                    startTime,
                    currentTime,
                    ANIMATION_DURATION_MILLIS - offsetTimeSpan,
                    startClientRect,
                    targetClientRect,
                    currentClientRect
                )
            ) {
                inRectAnimation = false
            }
        }
        if (inRectAnimation) {
            // The target is unchanged and the lerp above already moved currentClientRect this
            // frame, so only record the inputs and ask for another frame.
            if (DrawUtils.isAlmostSamePixel(targetClientRect.left, left)
                && DrawUtils.isAlmostSamePixel(targetClientRect.top, top)
                && DrawUtils.isAlmostSamePixel(targetClientRect.right, right)
                && DrawUtils.isAlmostSamePixel(targetClientRect.bottom, bottom)) {
                // new target has no change, just recording
                prevCellRect.set(cellRect)
                targetClientRect.set(left, top, right, bottom)
                isDirty = true
                return
            } else if (DrawUtils.isAlmostSamePixel(prevCellRect.left, cellRect.left)
                && DrawUtils.isAlmostSamePixel(prevCellRect.top, cellRect.top)
                && DrawUtils.isAlmostSamePixel(prevCellRect.right, cellRect.right)
                && DrawUtils.isAlmostSamePixel(prevCellRect.bottom, cellRect.bottom)) {
                // new target is gotten, continue animating
                prevCellRect.set(cellRect)
                // overwrite offset time
                offsetTimeSpan = Math2D.clamp(currentTime - startTime, ANIMATION_DURATION_MILLIS, 0L)
                // The same cell with a new client rect (for example, translateX moved) means a
                // retarget from the current position. If a run started at 1000 and is retargeted
                // at 1200, offsetTimeSpan becomes 200 and the new run lasts 333 - 200 = 133 ms.
                // The offset is replaced, not added to, on each retarget.
                startTime = currentTime
                startClientRect.set(currentClientRect)
                targetClientRect.set(left, top, right, bottom)
                isDirty = true
                return
            }
        } else {
            // There is no previous layout (first draw, after reset or after a clear), so the rect
            // is set directly with no animation and isDirty stays false.
            if (prevCellRect.isEmpty || currentClientRect.isEmpty) {
                // first layout compute
                prevCellRect.set(cellRect)
                currentClientRect.set(left, top, right, bottom)
                return
            } else if (DrawUtils.isAlmostSamePixel(prevCellRect.left, cellRect.left)
                && DrawUtils.isAlmostSamePixel(prevCellRect.top, cellRect.top)
                && DrawUtils.isAlmostSamePixel(prevCellRect.right, cellRect.right)
                && DrawUtils.isAlmostSamePixel(prevCellRect.bottom, cellRect.bottom)
                && (isManipulating
                    || inFling
                    || (DrawUtils.isAlmostSamePixel(currentClientRect.left, left)
                        && DrawUtils.isAlmostSamePixel(currentClientRect.top, top)
                        && DrawUtils.isAlmostSamePixel(currentClientRect.right, right)
                        && DrawUtils.isAlmostSamePixel(currentClientRect.bottom, bottom))))
            {
                // layout is not changed => no animation
                prevCellRect.set(cellRect)
                // The cell slot is unchanged, and either a gesture or fling is active or the
                // client rect already matches, so the rect jumps and the cell tracks scrolling
                // exactly. A moved slot, or a new client rect while no gesture is active, falls
                // through and animates.
                currentClientRect.set(left, top, right, bottom)
                return
            }
        }
        // start new animation
        inRectAnimation = true
        // Reached when a slot moves mid-animation or a change is detected while idle; the run
        // starts from currentClientRect so the cell never jumps, and offsetTimeSpan resets for a
        // full-length run.
        prevCellRect.set(cellRect)
        startTime = currentTime - ANIMATION_FRAME_PER_MILLIS
        offsetTimeSpan = 0L
        startClientRect.set(currentClientRect)
        targetClientRect.set(left, top, right, bottom)
        if (DrawUtils.lerpRect(
                startTime,
                currentTime,
                ANIMATION_DURATION_MILLIS - offsetTimeSpan,
                startClientRect,
                targetClientRect,
                currentClientRect)) {
            inRectAnimation = false
        }
        // Set even when lerpRect finishes at once, so one more frame is requested.
        isDirty = true
    }

    /**
     * Resets every animation field; the empty rects make hitTest fail and send the next
     * setClientRect to its first-layout branch.
     */
    private fun clearPrevClientRect() {
        inRectAnimation = false
        startTime = 0L
        offsetTimeSpan = 0L
        startClientRect.setEmpty()
        targetClientRect.setEmpty()
        currentClientRect.setEmpty()
        prevCellRect.setEmpty()
    }

    /**
     * A square of side 2 * deleteButtonRadius centred on the top-right corner of the drawn rect,
     * the same square draw uses for the delete bitmap, so the two must change together. It is
     * tested in any view state.
     */
    fun hitTestWithDeleteButton(x: Float, y: Float): Boolean {
        workRectF.set(
            currentClientRect.right - palette.deleteButtonRadius,
            currentClientRect.top - palette.deleteButtonRadius,
            currentClientRect.right + palette.deleteButtonRadius,
            currentClientRect.top + palette.deleteButtonRadius)
        return workRectF.contains(x, y)
    }

    /**
     * Uses the animated rect, so hits match what is on screen mid-animation; always false after a
     * clear leaves the rect empty.
     */
    fun hitTest(x: Float, y: Float): Boolean {
        return currentClientRect.contains(x, y)
    }

    /**
     * The per-frame entry point: it computes the client rect, steps the animation, paints the cell
     * and leaves isDirty true if something is still changing.
     */
    fun draw(canvas: Canvas,
             screenWidth: Int, screenHeight: Int,
             cellRect: RectF, translateX: Float, translateY: Float,
             isManipulating: Boolean, inFling: Boolean, currentTime: Long,
             suppressName: Boolean,
             hideAnswer: Boolean,
             viewState: DocumentGridViewState)
    {
        // Cleared first so that only this frame's steps decide whether another frame is needed.
        isDirty = false
        if (viewState == DocumentGridViewState.EDIT_COMPARING) {
            // for EDIT_COMPARING state
            val centerX = cellRect.centerX()
            val centerY = cellRect.centerY()
            // The editing rect is inset by the delete button radius but never smaller than the
            // half-minimum around the centre. With a cell from 0 to 200, radius 10 and half-min
            // 60: left = min(20, 40) = 20 and right = max(170, 160) = 170. With a cell from 0 to
            // 100: left = min(20, -10) = -10 and right = max(70, 110) = 110, so the cell grows
            // instead.
            workRectF.left = min(cellRect.left + palette.deleteButtonRadius * 2.0f,
                centerX - palette.editingHalfMinCellWidth) + offsetX
            workRectF.top = min(cellRect.top + palette.deleteButtonRadius * 3.0f,
                centerY - palette.editingHalfMinCellHeight) + offsetY
            workRectF.right = max(cellRect.right - palette.deleteButtonRadius * 3.0f,
                centerX + palette.editingHalfMinCellWidth) + offsetX
            workRectF.bottom = max(cellRect.bottom - palette.deleteButtonRadius * 2.0f,
                centerY + palette.editingHalfMinCellHeight) + offsetY
            // Adds the host translation, then insets by cellPadding on every side.
            val clientLeft = workRectF.left + translateX + palette.cellPadding
            val clientTop = workRectF.top + translateY + palette.cellPadding
            val clientRight = workRectF.right + translateX - palette.cellPadding
            val clientBottom = workRectF.bottom + translateY - palette.cellPadding
            // Nothing is left after padding, so the state is cleared: a stale rect is neither
            // hit-tested nor drawn, and returning here leaves isDirty false.
            if (clientRight - clientLeft <= 0.0f || clientBottom - clientTop <= 0.0f) {
                // invalid rect
                clearPrevClientRect()
                return
            }
            // The editing rect, including the drag offsets, is what gets compared against
            // prevCellRect here, not the raw cellRect.
            setClientRect(
                workRectF, clientLeft, clientTop, clientRight, clientBottom,
                isManipulating, inFling, currentTime
            )
        } else {
            // for IN_COMPARING or IDLE state
            val clientLeft = cellRect.left + translateX + palette.cellPadding
            val clientTop = cellRect.top + translateY + palette.cellPadding
            val clientRight = cellRect.right + translateX - palette.cellPadding
            val clientBottom = cellRect.bottom + translateY - palette.cellPadding
            if (clientRight - clientLeft <= 0.0f || clientBottom - clientTop <= 0.0f) {
                // invalid rect
                clearPrevClientRect()
                return
            }
            // Other states use the host cell rect as is, inset only by cellPadding.
            setClientRect(
                cellRect, clientLeft, clientTop, clientRight, clientBottom,
                isManipulating, inFling, currentTime
            )
        }
        // Colour target for lerpBackColor: 0 equals Color.TRANSPARENT, which the document branch
        // skips painting; EDIT_COMPARING passes -1.
        val animatingColor = if (viewState == DocumentGridViewState.EDIT_COMPARING) {
            -1
        } else {
            0
        }
        // Culls cells fully outside the screen. It returns before any painting with isDirty false,
        // although inRectAnimation may still be true.
        if (currentClientRect.left > screenWidth
            || currentClientRect.top > screenHeight
            || currentClientRect.right < 0.0f
            || currentClientRect.bottom < 0.0f)
        {
            // out of view area
            lerpBackColor.resetColor(animatingColor)
            return
        }
        // Three exclusive branches follow, matching updateImageVisibility: absent, visible and
        // masked.
        val document = item.document
        var shouldDrawBackground: Boolean
        // Another user with a non-GOOD status and nothing submitted gets the absent mask, with an
        // icon a quarter of the cell's size centred on it.
        if (me.id != item.user.id
            && item.status != UserStatus.GOOD
            && document == null)
        {
            // draw mask (for not GOOD)
            shouldDrawBackground = true
            lerpBackColor.resetColor(animatingColor)
            canvas.drawRect(currentClientRect, palette.bgAbsentPaint)
            val iconWidth = currentClientRect.width() * 0.25f
            val iconHeight = currentClientRect.height() * 0.25f
            // The icon path is drawn at the origin under a translate to its centred corner; save
            // and restoreToCount keep that translate off later drawing.
            palette.transformIcAbsentPath(iconWidth, iconHeight)
            val saveCount = canvas.save()
            canvas.translate(currentClientRect.centerX() - iconWidth * 0.5f,
                currentClientRect.centerY() - iconHeight * 0.5f)
            canvas.drawPath(palette.icAbsentPath, palette.icAbsentPaint)
            canvas.restoreToCount(saveCount)
        } else if (!hideAnswer
            && (me.isTeacher == true
                || me.id == item.user.id
                || headlineAndClock.headline.isReveal)) {
            // check whether document has data
            if (document == null) {
                // draw no having file
                shouldDrawBackground = true
                // Reached only when hideAnswer is false and the viewer is a teacher, is the owner,
                // or the headline is revealed. With nothing submitted, a plain placeholder is
                // drawn.
                lerpBackColor.resetColor(animatingColor)
                canvas.drawRect(currentClientRect, palette.bgHasNoDocumentPaint)
            } else {
                shouldDrawBackground = true
                // The colour eases toward animatingColor; inChanging keeps frames coming until it
                // settles.
                val bgColor = lerpBackColor.getColor(currentTime, animatingColor)
                if (bgColor != Color.TRANSPARENT) {
                    bgPaint.color = bgColor
                    canvas.drawRect(currentClientRect, bgPaint)
                }
                if (lerpBackColor.inChanging) {
                    isDirty = true
                }
                // draw document
                documentPager.draw(canvas,
                    currentClientRect.left, currentClientRect.top,
                    currentClientRect.right, currentClientRect.bottom,
                    currentTime)
                // Pager animations such as a page slide keep the cell redrawing through isDirty.
                if (documentPager.isAnimating) {
                    isDirty = true
                }
                // The time and page labels appear only in IDLE and READY_COMPARING, at the
                // bottom-left and bottom-right.
                if (viewState == DocumentGridViewState.IDLE
                    || viewState == DocumentGridViewState.READY_COMPARING) {
                    // draw elapsed time label
                    val elapsed = Elapsed.getElapsed(document.timestamp, headlineAndClock.headline.expiryDate)
                    // A null from getElapsed means no time label; isOver picks black text,
                    // otherwise green.
                    if (elapsed != null) {
                        val textPaint = if (elapsed.isOver) {
                            palette.blackTextPaint
                        } else {
                            palette.greenTextPaint
                        }
                        val text = elapsed.getText(context)
                        val textWidth = textPaint.measureText(text)
                        val fontMetrics = textPaint.fontMetrics
                        val fontHeight = fontMetrics.bottom - fontMetrics.top
                        val textLeft = currentClientRect.left + palette.cellLabelMargin
                        // The box sits above the bottom margin; a baseline at textTop -
                        // fontMetrics.top puts the glyph top at textTop, because fontMetrics.top
                        // is negative.
                        val textTop = currentClientRect.bottom - palette.cellLabelMargin - fontHeight
                        canvas.drawRect(
                            textLeft,
                            textTop,
                            textLeft + textWidth + palette.cellLabelPaddingH * 2.0f,
                            textTop + fontHeight,
                            palette.bgLabelPaint
                        )
                        canvas.drawText(
                            text,
                            textLeft + palette.cellLabelPaddingH, textTop - fontMetrics.top,
                            textPaint)
                    }
                    // draw page label
                    if (document.pageCount > 1) {
                        // pageIndex is zero-based, so index 1 of a 5-page document shows "2/5";
                        // the label only exists for documents with more than one page.
                        val text = "${item.pageIndex + 1}/${document.pageCount}"
                        val textWidth = palette.blackTextPaint.measureText(text)
                        val fontMetrics = palette.blackTextPaint.fontMetrics
                        val fontHeight = fontMetrics.bottom - fontMetrics.top
                        // Right-aligned: the box is the text width plus padding on both sides,
                        // ending cellLabelMargin from the right edge.
                        val textLeft = currentClientRect.right - textWidth - palette.cellLabelMargin - palette.cellLabelPaddingH * 2.0f
                        val textTop = currentClientRect.bottom - fontHeight - palette.cellLabelMargin
                        canvas.drawRect(
                            textLeft,
                            textTop,
                            textLeft + textWidth + palette.cellLabelPaddingH * 2.0f,
                            textTop + fontHeight,
                            palette.bgLabelPaint
                        )
                        canvas.drawText(
                            text,
                            textLeft + palette.cellLabelPaddingH,
                            textTop - fontMetrics.top,
                            palette.blackTextPaint
                        )
                    }
                }
            }
        } else {
            // draw mask
            shouldDrawBackground = true
            lerpBackColor.resetColor(animatingColor)
            // This branch covers hideAnswer, or a student viewing someone else's unrevealed work.
            // A submitted document gets a check icon at 30% of the cell's size; otherwise only a
            // mask is drawn.
            if (document == null) {
                canvas.drawRect(currentClientRect, palette.maskHasNoDocumentPaint)
            } else {
                canvas.drawRect(currentClientRect, palette.maskHasDocumentPaint)
                val iconWidth = currentClientRect.width() * 0.3f
                val iconHeight = currentClientRect.height() * 0.3f
                palette.transformIcCheckPath(iconWidth, iconHeight)
                val saveCount = canvas.save()
                canvas.translate(currentClientRect.centerX() - iconWidth * 0.5f,
                    currentClientRect.centerY() - iconHeight * 0.5f)
                canvas.drawPath(palette.icCheckPath, palette.icCheckPaint)
                canvas.restoreToCount(saveCount)
            }
        }
        // draw label
        shouldDrawBackground =
            if (headlineAndClock.headline.hideAuthor || suppressName) {
                // Every branch above set the flag true, so only hideAuthor or suppressName turn it
                // off; that hides both the name strip and the mine or teacher border below.
                false
            } else {
                shouldDrawBackground
            }

        // The font height also sizes the reply indicator square below, so it is computed outside
        // the name block.
        val fontMetrics = palette.blackTextPaint.fontMetrics
        val fontHeight = fontMetrics.bottom - fontMetrics.top
        if (shouldDrawBackground) {
            // draw name
            val text = item.user.name
            val textWidth = palette.blackTextPaint.measureText(text)
            // The name strip is at the top in IDLE and READY_COMPARING, and at the bottom in every
            // other state.
            val textTop = if (viewState == DocumentGridViewState.IDLE
                || viewState == DocumentGridViewState.READY_COMPARING) {
                currentClientRect.top
            } else {
                currentClientRect.bottom - fontHeight
            }
            // The strip colour is checked in order: own work first, then teacher, then default. A
            // teacher viewing their own item therefore gets the mine colour.
            if (me.id == item.user.id) {
                canvas.drawRect(
                    currentClientRect.left,
                    textTop,
                    currentClientRect.right,
                    textTop + fontHeight,
                    palette.bgLabelForMinePaint
                )
            } else if (item.user.isTeacher == true) {
                canvas.drawRect(
                    currentClientRect.left,
                    textTop,
                    currentClientRect.right,
                    textTop + fontHeight,
                    palette.bgLabelForTeacherPaint
                )
            } else {
                canvas.drawRect(
                    currentClientRect.left,
                    textTop,
                    currentClientRect.right,
                    textTop + fontHeight,
                    palette.bgLabelPaint
                )
            }
            // Fits a text-sized box into the strip, which is the cell width minus horizontal
            // padding, writing the result into workRectF.
            Math2D.uniformRect(
                textWidth,
                fontHeight,
                currentClientRect.left + palette.cellLabelPaddingH,
                textTop,
                currentClientRect.width() - palette.cellLabelPaddingH * 2.0f,
                fontHeight,
                workRectF
            )
            // When the fitted box is narrower than the text, the text is drawn scaled from the
            // box's top-left: text 200 wide in a 150-wide box gives sx = 0.75. Otherwise it is
            // drawn unscaled and centred.
            if (workRectF.width() < textWidth) {
                val sx = workRectF.width() / textWidth
                val sy = workRectF.height() / fontHeight
                val y = workRectF.top - palette.blackTextPaint.fontMetrics.top * sy
                val saveCount = canvas.save()
                canvas.translate(workRectF.left, y)
                canvas.scale(sx, sy)
                canvas.drawText(
                    text,
                    0.0f, 0.0f,
                    palette.blackTextPaint)
                canvas.restoreToCount(saveCount)
            } else {
                canvas.drawText(
                    text,
                    currentClientRect.centerX() - textWidth * 0.5f,
                    textTop - palette.blackTextPaint.fontMetrics.top,
                    palette.blackTextPaint)
            }
        }
        //是否有reply？
        if (viewState == DocumentGridViewState.IDLE
            || viewState == DocumentGridViewState.READY_COMPARING) {
                // Shown only to teacher viewers: the annotation icon and the new-submission dot
                // share a square of side fontHeight at the top-right, which in these states lies
                // on the name strip's row.
                if (me.isTeacher == true) {

                val indicatorRect = RectF(
                    currentClientRect.right - fontHeight,
                    currentClientRect.top,
                    currentClientRect.right,
                    currentClientRect.top + fontHeight
                )
                // A null document or state gives no icon; only ANNOTATING and DONE map to a path.
                val annotationState = document?.replyState?.annotationState
                if (annotationState != null) {
                    val markup = when (annotationState) {
                        SubmissionReplyState.AnnotationState.ANNOTATING -> palette.annotatingIndicatorPath
                        SubmissionReplyState.AnnotationState.DONE -> palette.annotatedIndicatorPath
                        else -> null
                    }
                    if (markup != null) {
                        val width = indicatorRect.width() * 0.75f
                        val height = indicatorRect.height() * 0.75f
                        // The path is parsed every frame. The matrix moves its bounds to the
                        // origin, scales it to fit 75% of the square, aligns it to the square's
                        // left edge and centres it vertically.
                        val path = PathMarkup.buildPathFromMarkup(markup)
                        val bounds = RectF()
                        path.computeBounds(bounds, false)
                        val matrix = Matrix()
                        matrix.postTranslate(-bounds.left, -bounds.top)
                        val scaledRect = Math2D.uniformRect(
                            bounds.width(),
                            bounds.height(),
                            width,
                            height
                        )
                        matrix.postScale(
                            scaledRect.width() / bounds.width(),
                            scaledRect.height() / bounds.height()
                        )
                        matrix.postTranslate(
                            indicatorRect.left,
                            indicatorRect.top + (indicatorRect.height() - scaledRect.height()) / 2
                        )
                        path.transform(matrix)
                        canvas.drawPath(path, palette.indicatorPaint)
                    }
                }
                // Drawn after the annotation icon, centred in the same square with a radius of a
                // quarter of its width, so the two overlap when both apply.
                if (document?.newSubmitted == true) {
                    canvas.drawCircle(
                        indicatorRect.left + indicatorRect.width() / 2,
                        indicatorRect.top + indicatorRect.height() / 2,
                        indicatorRect.width() * 0.25f,
                        palette.indicatorPaint
                    )
                }
            }
        }
        // draw border and checkbox
        if (viewState == DocumentGridViewState.READY_COMPARING) {
            // The checkbox bitmap goes at the bottom-right, only for checked items that isEnabled
            // allows.
            if (isEnabled() && item.isChecked) {
                // draw checkbox
                workRect.set(0, 0, palette.checkBitmap.width, palette.checkBitmap.height)
                val left = currentClientRect.right - palette.checkWidth - palette.checkMargin
                val top = currentClientRect.bottom - palette.checkHeight - palette.checkMargin
                workRectF.set(left, top, left + palette.checkWidth, top + palette.checkHeight)
                canvas.drawBitmap(palette.checkBitmap, workRect, workRectF, palette.imagePaint)
            }
        }
        // The mine or teacher border needs the name flag; otherwise the border follows the state,
        // with IDLE and READY_COMPARING using the plain paint and every other state using the
        // comparing paint.
        if (me.id == item.user.id && shouldDrawBackground) {
            canvas.drawRect(currentClientRect, palette.borderForMinePaint)
        } else if (item.user.isTeacher == true && shouldDrawBackground) {
            canvas.drawRect(currentClientRect, palette.borderForTeacherPaint)
        } else {
            when (viewState) {
                DocumentGridViewState.EDIT_COMPARING -> {
                    canvas.drawRect(currentClientRect, palette.borderForComparingPaint)
                }
                DocumentGridViewState.IDLE,
                DocumentGridViewState.READY_COMPARING -> {
                    canvas.drawRect(currentClientRect, palette.borderPaint)
                }
                else -> {
                    canvas.drawRect(currentClientRect, palette.borderForComparingPaint)
                }
            }
        }
        // draw delete button
        if (viewState == DocumentGridViewState.EDIT_COMPARING) {
            // The same square as hitTestWithDeleteButton, centred on the top-right corner, so part
            // of the button lies outside the cell.
            workRect.set(0, 0, palette.deleteButtonBitmap.width, palette.deleteButtonBitmap.height)
            workRectF.set(
                currentClientRect.right - palette.deleteButtonRadius,
                currentClientRect.top - palette.deleteButtonRadius,
                currentClientRect.right + palette.deleteButtonRadius,
                currentClientRect.top + palette.deleteButtonRadius
            )
            canvas.drawBitmap(palette.deleteButtonBitmap, workRect, workRectF, palette.imagePaint)
        }
    }

    /**
     * Ends any previous gesture first so a capture never carries over. READY_COMPARING and other
     * unlisted states get no capture, so the gesture does nothing here.
     */
    fun onScrollBegin(viewState: DocumentGridViewState) {
        onScrollEnd()
        when (viewState) {
            DocumentGridViewState.EDIT_COMPARING -> scrollCapture = dragScrollCapture
            DocumentGridViewState.IDLE,
            DocumentGridViewState.IN_COMPARING -> scrollCapture = pagingScrollCapture
            else -> Unit
        }
        scrollCapture?.onScrollBegin()
    }
    fun onScroll(moveX: Float, moveY: Float) {
        scrollCapture?.onScroll(moveX, moveY)
    }
    fun onFling(velocityX: Float, velocityY: Float) {
        scrollCapture?.onFling(velocityX, velocityY)
    }
    /**
     * The capture is notified before the reference is cleared, after which isCaptured and
     * isCaptureExclusive return false.
     */
    fun onScrollEnd() {
        scrollCapture?.onScrollEnd()
        scrollCapture = null
    }
    /**
     * Same as onScrollEnd, but goes through the capture's cancel path, which for paging reaches
     * documentPager.cancelScroll.
     */
    fun cancelScroll() {
        scrollCapture?.cancelScroll()
        scrollCapture = null
    }

    /**
     * Forwards to the pager, the only member this method frees.
     */
    fun release() {
        documentPager.release()
    }

    /**
     * Moves the cell in EDIT_COMPARING. Each onScroll replaces the offsets, so callers pass the
     * total movement since the gesture began. Every end path zeroes them, so the next draw sees a
     * different editing rect and animates the cell back to its slot.
     */
    inner class DragScrollCapture: ScrollCapture {
        override fun onScrollBegin() {
            offsetX = 0.0f
            offsetY = 0.0f
        }
        override fun onScroll(moveX: Float, moveY: Float) {
            offsetX = moveX
            offsetY = moveY
        }
        override fun onFling(velocityX: Float, velocityY: Float) {
            // do nothing
        }
        override fun onScrollEnd() {
            offsetX = 0.0f
            offsetY = 0.0f
        }
        override fun cancelScroll() {
            offsetX = 0.0f
            offsetY = 0.0f
        }

        /**
         * True makes setClientRect drop the animation state every frame, so the cell tracks the
         * finger directly.
         */
        override fun isCaptureExclusive(): Boolean = true
    }

    /**
     * Horizontal paging only: moveY is dropped and the fling passes both velocities to the pager.
     */
    inner class PagingScrollCapture: ScrollCapture {
        override fun onScrollBegin() {
            documentPager.onScrollBegin()
        }
        override fun onScroll(moveX: Float, moveY: Float) {
            documentPager.onScroll(moveX)
        }
        override fun onFling(velocityX: Float, velocityY: Float) {
            documentPager.onFling(velocityX, velocityY)
        }
        override fun onScrollEnd() {
            documentPager.onScrollEnd()
        }
        override fun cancelScroll() {
            documentPager.cancelScroll()
        }

        /**
         * False keeps the normal rect animation running while the user pages.
         */
        override fun isCaptureExclusive(): Boolean = false
    }
}
