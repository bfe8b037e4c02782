/*
 * Draws one slide thumbnail of a clip into a cell of a scrolling strip and reports whether it
 * needs more frames. The owner calls draw once per frame with the cell rectangle, scroll offset
 * and clock. setClientRect snaps or animates the drawn rectangle toward the cell, and drawImage
 * paints the lazily loaded bitmap, any error text and a fading progress bar inside it. Callbacks
 * from the image loader set isDirty and call onInvalidated, and isAnimating tells the owner
 * whether to keep redrawing. A Palette holds paints and dimensions, and its scratch rectangle and
 * path are overwritten on every draw.
 */
package tv.dratenix.loilonote.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.desktop.LazyLoadingImage
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.util.DrawUtils
import tv.dratenix.media.PlaybackRange
import tv.dratenix.ui.indicator.BarIndicatorDrawer
import tv.dratenix.utils.Math2D

class SlideThumbnailViewItemRenderer(
    val context: Context,
    val palette: Palette,
    val clip: Clip
) {
    /**
     * True while currentClientRect is moving from startClientRect toward targetClientRect under
     * DrawUtils.lerpRect.
     */
    private var inRectAnimation = false
    /**
     * Cleared at the start of each draw and set again by any step that needs another frame, so
     * isAnimating reports pending work.
     */
    private var isDirty = false

    private var isLoading = false
    /**
     * Set once loading has ended; the progress bar then fades out, and isLoading clears only when
     * the fade completes.
     */
    private var isLoadingStopped = false

    /**
     * Cell rectangle from the previous frame, compared with the new one to tell layout changes
     * from scrolling.
     */
    private val prevCellRect = RectF()

    private var startTime = 0L
    /**
     * Milliseconds cut from ANIMATION_DURATION_MILLIS when an animation is retargeted mid-flight,
     * so the restarted animation ends at about the same time.
     */
    private var offsetTimeSpan = 0L

    private val startClientRect = RectF()
    private val targetClientRect = RectF()
    private val currentClientRect = RectF()

    private val loadingPaint = Paint()
    private var loadingStartTime = 0L
    private var loadingStopTime = 0L
    private var loadingCurrentTime = 0L

    /**
     * Scratch rectangle reused by drawImage for fitted bitmap and text bounds, avoiding an
     * allocation each frame.
     */
    private val workRect = RectF()

    var onInvalidated: ((renderer: SlideThumbnailViewItemRenderer) -> Unit)? = null
    /**
     * Java-facing setter for onInvalidated under a separate JVM name.
     */
    @JvmName("changeOnInvalidated") fun setOnInvalidated(l: ((renderer: SlideThumbnailViewItemRenderer) -> Unit)?) { onInvalidated = l }

    /**
     * True while a redraw is still needed: a state change since the last draw, a rectangle
     * animation, or a loading bar still shown or fading.
     */
    fun isAnimating(): Boolean =
        isDirty || inRectAnimation || isLoading

    /**
     * The loader is bound to the clip and activated at construction; release must be called to
     * deactivate it.
     */
    private val image: LazyLoadingImage = LazyLoadingImage(context).apply {
        source = clip

        onBitmapChanged = {
            isDirty = true
            if (it.bitmap != null) {
                // A bitmap arriving ends loading the same way onHideProgress does, so the bar
                // fades out from its current alpha.
                isLoadingStopped = true
                // Backdates the stop time so the fade-out starts at the alpha the fade-in had
                // reached. Example: shown for 120 ms (alpha about 102), stop time is now minus
                // 180, so the fade begins at 180/300 and alpha 102.
                loadingStopTime = System.currentTimeMillis() -
                    LOADING_ALPHA_DURATION_MILLIS +
                    Math.min(loadingCurrentTime - loadingStartTime,
                        LOADING_ALPHA_DURATION_MILLIS)
            }
            onInvalidated?.invoke(this@SlideThumbnailViewItemRenderer)
        }
        onErrorMessageChanged = {
            isDirty = true
            onInvalidated?.invoke(this@SlideThumbnailViewItemRenderer)
        }
        // Restarts the fade-in from alpha zero and resets the time used by the stop-time
        // calculation.
        onShowProgress = {
            isLoading = true
            isLoadingStopped = false
            isDirty = true
            loadingStartTime = System.currentTimeMillis()
            loadingCurrentTime = loadingStartTime
            onInvalidated?.invoke(this@SlideThumbnailViewItemRenderer)
        }
        onHideProgress = {
            isLoadingStopped = true
            loadingStopTime = System.currentTimeMillis() -
                LOADING_ALPHA_DURATION_MILLIS +
                Math.min(loadingCurrentTime - loadingStartTime,
                    LOADING_ALPHA_DURATION_MILLIS)
            isDirty = true
            onInvalidated?.invoke(this@SlideThumbnailViewItemRenderer)
        }

        activate()
    }

    /**
     * Paints in this order: bitmap, then error text, then the loading overlay on top. The loading
     * branch sets isDirty so the bar keeps animating.
     */
    private fun drawImage(
        canvas: Canvas,
        clientLeft: Float,
        clientTop: Float,
        clientRight: Float,
        clientBottom: Float,
        currentTime: Long
    ) {
        val clientWidth = clientRight - clientLeft
        val clientHeight = clientBottom - clientTop

        image.bitmap?.let {
            // Fits the bitmap's aspect ratio into the client area; the result in workRect is the
            // destination for drawBitmap.
            Math2D.uniformRect(it.width.toFloat(), it.height.toFloat(),
                clientLeft, clientTop, clientWidth, clientHeight,
                workRect)

            canvas.drawBitmap(it,
                Rect(0, 0, it.width, it.height),
                workRect,
                palette.imagePaint)
        }

        image.errorMessage?.takeIf { it.isNotBlank() }?.let {
            // Text height follows the thumbnail: 20% of the client height, before any horizontal
            // squeeze below.
            palette.errorMessagePaint.textSize = 0.2F * clientHeight
            val textWidth = palette.errorMessagePaint.measureText(it)
            // Vertically centres one line of text in the client area; textY is the top of the line
            // box, not the baseline.
            val textY = clientTop + clientHeight * 0.5F - palette.errorMessagePaint.fontSpacing * 0.5F
            Math2D.uniformRect(textWidth, palette.errorMessagePaint.fontSpacing,
                clientLeft + palette.labelPaddingH, textY,
                clientWidth - palette.labelPaddingH * 2F, palette.errorMessagePaint.fontSpacing,
                workRect)

            // When the fitted box is narrower than the measured text, the canvas is scaled so the
            // whole message fits instead of being clipped.
            if (workRect.width() < textWidth) {
                val scaleX = workRect.width() / textWidth
                val scaleY = workRect.height() / palette.errorMessagePaint.fontSpacing
                val translateX = workRect.left
                // fontMetrics.top is negative, so subtracting it moves the baseline down so that
                // the text's top sits at workRect.top.
                val translateY = workRect.top - palette.errorMessagePaint.fontMetrics.top * scaleY
                val saveCount = canvas.save()
                canvas.translate(translateX, translateY)
                canvas.scale(scaleX, scaleY)
                canvas.drawText(it, 0F, 0F, palette.errorMessagePaint)
                canvas.restoreToCount(saveCount)
            } else {
                canvas.drawText(it,
                    clientLeft + clientWidth * 0.5F - textWidth * 0.5F,
                    textY - palette.errorMessagePaint.fontMetrics.top,
                    palette.errorMessagePaint)
            }
        }

        if (isLoading) {
            val elapsedTime = currentTime - loadingStartTime
            // Fade-out is measured from loadingStopTime, and isLoading clears only after the full
            // fade duration has passed.
            if (isLoadingStopped) {
                val elapsedStopTime = currentTime - loadingStopTime
                loadingPaint.alpha = Math2D.clamp(
                    Math.round(255F - Math.min(1F, elapsedStopTime.toFloat() / LOADING_ALPHA_DURATION_MILLIS) * 255F),
                    0x00, 0xFF)
                if (elapsedStopTime >= LOADING_ALPHA_DURATION_MILLIS) {
                    isLoading = false
                }
            } else {
                // Fade-in reaches full alpha after LOADING_ALPHA_DURATION_MILLIS of loading.
                loadingPaint.alpha = Math2D.clamp(
                    Math.round(Math.min(1F, elapsedTime.toFloat() / LOADING_ALPHA_DURATION_MILLIS) * 255F),
                    0x00, 0xFF)
            }

            // Background is repainted over the image so the bar is drawn on a plain field while
            // loading.
            canvas.drawRect(currentClientRect, palette.backgroundPaint)

            val progressWidth = clientWidth * 0.5F
            val progressHeight = clientHeight * 0.06F
            // Equals clientLeft plus a quarter of the width, which centres the half-width bar.
            // Example: width 200 gives a bar from left+50 to left+150.
            val progressX = clientLeft + progressWidth - progressWidth * 0.5F
            val progressY = clientTop + clientHeight * 0.5F - progressHeight * 0.5F
            BarIndicatorDrawer.draw(canvas,
                progressX, progressY,
                progressX + progressWidth, progressY + progressHeight,
                elapsedTime, loadingPaint)

            // Records the last drawn loading time, which the stop-time calculation reads.
            isDirty = true
            loadingCurrentTime = currentTime
        }
    }

    /**
     * Chooses between snapping and animating. With no previous state, it snaps. With the same cell
     * and either a drag or fling, or an unchanged position, it also snaps, so scrolling follows
     * the finger without lag. Any other change starts an animation.
     */
    private fun setClientRect(cellRect: RectF, left: Float, top: Float, right: Float, bottom: Float,
        isManipulating: Boolean, inFling: Boolean, currentTime: Long) {

        if (inRectAnimation) {
            // Advances the running animation first; when lerpRect reports completion, the rules
            // below decide the next step from the settled state.
            if (DrawUtils.lerpRect(startTime, currentTime, ANIMATION_DURATION_MILLIS - offsetTimeSpan,
                    startClientRect, targetClientRect, currentClientRect)) {
                inRectAnimation = false
            }
        }

        if (!inRectAnimation) {
            if (prevCellRect.isEmpty || currentClientRect.isEmpty) {
                prevCellRect.set(cellRect)
                currentClientRect.set(left, top, right, bottom)
                return
            }

            if (DrawUtils.isAlmostSamePixel(prevCellRect.left, cellRect.left) &&
                DrawUtils.isAlmostSamePixel(prevCellRect.top, cellRect.top) &&
                DrawUtils.isAlmostSamePixel(prevCellRect.right, cellRect.right) &&
                DrawUtils.isAlmostSamePixel(prevCellRect.bottom, cellRect.bottom) &&
                (isManipulating || inFling ||
                    DrawUtils.isAlmostSamePixel(currentClientRect.left, left) &&
                        DrawUtils.isAlmostSamePixel(currentClientRect.top, top) &&
                        DrawUtils.isAlmostSamePixel(currentClientRect.right, right) &&
                        DrawUtils.isAlmostSamePixel(currentClientRect.bottom, bottom))
            ) {
                prevCellRect.set(cellRect)
                currentClientRect.set(left, top, right, bottom)
                return
            }
        } else {
            // Same target as the running animation: only the cell is recorded, and the animation
            // continues undisturbed.
            if (DrawUtils.isAlmostSamePixel(targetClientRect.left, left) &&
                DrawUtils.isAlmostSamePixel(targetClientRect.top, top) &&
                DrawUtils.isAlmostSamePixel(targetClientRect.right, right) &&
                DrawUtils.isAlmostSamePixel(targetClientRect.bottom, bottom)
            ) {
                prevCellRect.set(cellRect)
                targetClientRect.set(left, top, right, bottom)
                isDirty = true
                return
            }

            // Cell unchanged but target moved, as with a new scroll offset: the animation restarts
            // from the current position toward the new target.
            if (DrawUtils.isAlmostSamePixel(prevCellRect.left, cellRect.left) &&
                DrawUtils.isAlmostSamePixel(prevCellRect.top, cellRect.top) &&
                DrawUtils.isAlmostSamePixel(prevCellRect.right, cellRect.right) &&
                DrawUtils.isAlmostSamePixel(prevCellRect.bottom, cellRect.bottom)
            ) {
                prevCellRect.set(cellRect)
                // Time already spent on the animation, used to shorten the restarted one.
                offsetTimeSpan = Math2D.clamp(
                    currentTime - startTime,
                    ANIMATION_DURATION_MILLIS,
                    0L)
                startTime = currentTime
                startClientRect.set(currentClientRect)
                targetClientRect.set(left, top, right, bottom)
                isDirty = true
                return
            }
        }

        inRectAnimation = true
        prevCellRect.set(cellRect)

        // Backdated by one frame so the first drawn frame already shows movement instead of
        // repeating the start position.
        startTime = currentTime - ANIMATION_FRAME_PER_MILLIS
        offsetTimeSpan = 0L
        startClientRect.set(currentClientRect)
        targetClientRect.set(left, top, right, bottom)
        if (DrawUtils.lerpRect(startTime, currentTime, ANIMATION_DURATION_MILLIS - offsetTimeSpan,
                startClientRect, targetClientRect, currentClientRect)) {
            inRectAnimation = false
        }
        isDirty = true
    }

    /**
     * Empties every rectangle so the next visible draw snaps instead of animating from a stale
     * position.
     */
    private fun clearPrevClientRect() {
        inRectAnimation = false
        startTime = 0L
        offsetTimeSpan = 0L
        startClientRect.set(0F, 0F, 0F, 0F)
        targetClientRect.set(0F, 0F, 0F, 0F)
        currentClientRect.set(0F, 0F, 0F, 0F)
        prevCellRect.set(0F, 0F, 0F, 0F)
    }

    /**
     * Returns true only when the thumbnail lies fully inside the screen horizontally; every early
     * exit returns false.
     */
    fun draw(canvas: Canvas, screenWidth: Int, screenHeight: Int,
        cellRect: RectF, translateX: Float,
        isCurrent: Boolean,
        currentSeekTime: Long?,
        currentPlaybackRange: PlaybackRange?,
        isManipulating: Boolean, inFling: Boolean,
        currentTime: Long): Boolean {

        isDirty = false

        val left = cellRect.left + translateX
        // The top strip of height selectionTriangleHeight is reserved for the selection pointer
        // drawn above the frame.
        val top = cellRect.top + palette.selectionTriangleHeight
        val right = cellRect.right + translateX
        val bottom = cellRect.bottom
        val width = right - left
        val height = bottom - top
        // A collapsed cell resets animation state and tells the loader it is not visible.
        if (width <= 0F || height <= 0F) {
            clearPrevClientRect()
            image.setVisibleSize(false, width, height)
            return false
        }

        setClientRect(cellRect, left, top, right, bottom, isManipulating, inFling, currentTime)

        canvas.drawRect(currentClientRect, palette.backgroundPaint)

        // Entirely off-screen thumbnails skip image work, and the loader is told they are hidden.
        if (currentClientRect.left > screenWidth || currentClientRect.top > screenHeight ||
            currentClientRect.right < 0F || currentClientRect.bottom < 0F) {
            image.setVisibleSize(false, width, height)
            return false
        }

        image.setVisibleSize(true, width, height)
        // Called on every visible frame.
        image.show()
        drawImage(canvas, currentClientRect.left, currentClientRect.top,
            currentClientRect.right, currentClientRect.bottom, currentTime)

        if (isCurrent) {
            // selection frame
            palette.selectionRect.set(
                currentClientRect.left + palette.halfSelectionStrokeWidth,
                currentClientRect.top + palette.halfSelectionStrokeWidth,
                currentClientRect.right - palette.halfSelectionStrokeWidth,
                currentClientRect.bottom - palette.halfSelectionStrokeWidth)
            canvas.drawRect(palette.selectionRect, palette.selectionPaint)

            // pointer
            val pointerCenterX = palette.selectionRect.centerX()
            val pointerLeft = pointerCenterX - palette.selectionTriangleWidth * 0.5F
            val pointerRight = pointerLeft + palette.selectionTriangleWidth
            val pointerTop = palette.selectionRect.top
            // Negative offset: the triangle points upward into the strip reserved above the frame.
            val pointerBottom = pointerTop - palette.selectionTriangleHeight
            palette.selectionTrianglePath.reset()
            palette.selectionTrianglePath.moveTo(pointerLeft, pointerTop)
            palette.selectionTrianglePath.lineTo(pointerCenterX, pointerBottom)
            palette.selectionTrianglePath.lineTo(pointerRight, pointerTop)
            palette.selectionTrianglePath.close()
            canvas.drawPath(palette.selectionTrianglePath, palette.selectionTrianglePaint)

            // draw seek mask
            if (currentSeekTime != null && currentPlaybackRange != null) {
                if (currentPlaybackRange.durationUs > 0) {
                    // Fraction of the playback range already played. Example: in-point 1,000,000
                    // µs, duration 4,000,000 µs, seek 2,000,000 µs gives 0.25, so the mask covers
                    // the left quarter.
                    val seekRate = Math2D.clamp(
                        ((currentSeekTime - currentPlaybackRange.inPointUs).toDouble() /
                            currentPlaybackRange.durationUs.toDouble()).toFloat(),
                        0F, 1F)
                    // The mask is inset by a full stroke width so it stays inside the selection
                    // frame.
                    palette.selectionRect.set(
                        currentClientRect.left + palette.selectionStrokeWidth,
                        currentClientRect.top + palette.selectionStrokeWidth,
                        currentClientRect.right - palette.selectionStrokeWidth,
                        currentClientRect.bottom - palette.selectionStrokeWidth)
                    palette.selectionRect.right = palette.selectionRect.left +
                        palette.selectionRect.width() * seekRate
                    canvas.drawRect(palette.selectionRect, palette.seekMaskPaint)
                }
            }
        } else {
            // frame border
            canvas.drawRect(currentClientRect, palette.borderPaint)
        }

        return currentClientRect.left >= 0F && currentClientRect.right <= screenWidth
    }

    fun release() {
        image.deactivate()
    }

    /**
     * Paints and dimensions resolved once from resources. selectionRect and selectionTrianglePath
     * are scratch objects overwritten by each draw call.
     */
    class Palette(val context: Context) {
        val labelPaddingH = context.resources.getDimension(R.dimen.thumbnail_view_label_padding_h)
        val divider = context.resources.getDimension(R.dimen.divider)

        val selectionColor = ContextCompat.getColor(context, R.color.thumbnail_selection_stroke)
        val selectionStrokeWidth = context.resources.getDimension(R.dimen.thumbnail_selection_stroke)
        /**
         * The stroke is centred on the rectangle edge, so insetting by half the width keeps the
         * frame fully inside the thumbnail.
         */
        val halfSelectionStrokeWidth = selectionStrokeWidth * 0.5F

        val selectionTriangleWidth = context.resources.getDimension(R.dimen.thumbnail_selection_triangle_width)
        val selectionTriangleHeight = context.resources.getDimension(R.dimen.thumbnail_selection_triangle_height)
        val backgroundPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.thumbnail_background) }
        val imagePaint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }
        val borderPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.transparent_button_fill)
            style = Paint.Style.STROKE
            strokeWidth = context.resources.getDimension(R.dimen.divider)
        }
        val selectionPaint = Paint().apply {
            color = selectionColor
            style = Paint.Style.STROKE
            strokeWidth = selectionStrokeWidth
        }
        val selectionRect = RectF()
        val selectionTrianglePath = Path()
        val selectionTrianglePaint = Paint().apply {
            color = selectionColor
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        val seekMaskPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.thumbnail_seek_position_mask)
            style = Paint.Style.FILL
        }
        val errorMessagePaint = Paint().apply {
            color = 0xFFFF0000.toInt()
            isAntiAlias = true
        }
    }

    companion object {
        /**
         * Length of a rectangle animation; restarted animations subtract offsetTimeSpan from it.
         */
        private const val ANIMATION_DURATION_MILLIS = 333L
        /**
         * One frame's worth of milliseconds, used to backdate an animation's start time.
         */
        private const val ANIMATION_FRAME_PER_MILLIS = 16L
        /**
         * Length of both the fade-in and the fade-out of the loading bar.
         */
        private const val LOADING_ALPHA_DURATION_MILLIS = 300L
    }
}
