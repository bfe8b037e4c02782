/*
 * Draws one student's answer inside a grid cell and animates the answer's area when the cell or
 * its inner area moves. Each draw call shrinks the cell by the palette padding, passes that target
 * to setClientRect, and then draws the page through ComparisonDocumentPager. Unless the view is
 * anonymous, it also draws the author's name in a band along the bottom edge, and it finishes with
 * a border. The isDirty and inRectAnimation flags, set during draw, tell the caller through
 * isAnimating whether another frame is needed. The pager's and the item's callbacks are routed to
 * onInvalidated with this renderer as the argument.
 */
package tv.dratenix.loilonote.screen_sharing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.submission.DocumentGridViewPalette
import tv.dratenix.loilonote.util.DrawUtils
import tv.dratenix.utils.Math2D

/**
 * 生徒の解答を表示するためのレンダラ
 */
class ComparisonPlayerItemRenderer(
        val context: Context,
        val palette: DocumentGridViewPalette,
        val item: ComparisonPlayerItem
) {
    companion object {
        /**
         * Length of a full area animation. A retargeted animation runs for this length minus
         * offsetTimeSpan.
         */
        private val ANIMATION_DURATION_MILLIS = 333L
        /**
         * Subtracted from the start time when an animation begins, so the first draw already shows
         * one 16 ms step instead of the starting position.
         */
        private val ANIMATION_FRAME_PER_MILLIS = 16L
    }

    /**
     * レンダラが無効化された際に発火するイベント
     */
    var onInvalidated: ((ComparisonPlayerItemRenderer) -> Unit)? = null
    /**
     * 対象の解答データがこのリプレイから消えたかどうか
     */
    var missing = false

    // region 矩形アニメーション

    /** 矩形変換アニメーションをしているかどうか */
    private var inRectAnimation = false
    /** 前回のセルの矩形 */
    private val prevCellRect = RectF()
    /** 矩形変換を開始したタイミング */
    private var startTime = 0L
    /** 時間軸方向でどれだけオフセットしたか */
    private var offsetTimeSpan = 0L
    /** 矩形変換の始点 */
    private val startClientRect = RectF()
    /** 矩形変換の終点 */
    private val targetClientRect = RectF()
    /** いま、Client Rect はどこにあるか */
    private val currentClientRect = RectF()

    // endregion

    // region 描画に関するプロパティ

    private val documentPager = ComparisonDocumentPager(context, palette, item)
    /**
     * Cleared at the start of each draw. It is set again when the area animation or the pager
     * still needs frames.
     */
    private var isDirty = false
    /**
     * レンダラが Ready か否か
     */
    val isReadied: Boolean get() = documentPager.isReadied
    /**
     * アニメーション中かどうか
     */
    val isAnimating: Boolean get() = isDirty || inRectAnimation

    // endregion

    /**
     * 表示領域を設定します。
     */
    fun setClientSize(width: Int, height: Int) {
        documentPager.setClientSize(width, height)
    }

    /**
     * Reused on every draw as the output rectangle that Math2D.uniformRect fills for the name
     * label.
     */
    private val workRectF = RectF()

    /**
     * クライアント領域を設定します。
     */
    private fun setClientRect(cellRect: RectF, left: Float, top: Float, right: Float, bottom: Float, currentTime: Long) {
        // Advances a running animation to currentTime first, so that the checks below compare
        // against the updated currentClientRect. A true result from lerpRect ends the animation.
        if (inRectAnimation) {
            if (DrawUtils.lerpRect(startTime, currentTime, ANIMATION_DURATION_MILLIS - offsetTimeSpan, startClientRect, targetClientRect, currentClientRect)) {
                inRectAnimation = false
            }
        }

        // When still animating, the new target is checked against the current one. If it is
        // unchanged, the timing is kept. If only the area changed and the cell stayed put, the
        // animation restarts from the present position.
        if (inRectAnimation) {
            if (DrawUtils.isAlmostSamePixel(targetClientRect.left, left) &&
                    DrawUtils.isAlmostSamePixel(targetClientRect.top, top) &&
                    DrawUtils.isAlmostSamePixel(targetClientRect.right, right) &&
                    DrawUtils.isAlmostSamePixel(targetClientRect.bottom, bottom)) {
                // 既に同じ変換アニメーションをしていた場合はアニメーションを継続する
                prevCellRect.set(cellRect)
                // The start time and the duration stay the same, so the animation keeps running on
                // its original schedule.
                targetClientRect.set(left, top, right, bottom)
                isDirty = true
                return
            } else if (DrawUtils.isAlmostSamePixel(prevCellRect.left, cellRect.left) &&
                       DrawUtils.isAlmostSamePixel(prevCellRect.top, cellRect.top) &&
                       DrawUtils.isAlmostSamePixel(prevCellRect.right, cellRect.right) &&
                       DrawUtils.isAlmostSamePixel(prevCellRect.bottom, cellRect.bottom)) {
                // セルは変更ないが、Source だけ変更されたため、同じ時間軸上でなめらかに変換されるようにする。
                prevCellRect.set(cellRect)
                // This keeps the total time equal to the original animation. For example, a change
                // 100 ms in gives an offset of 100, and the rest runs over 333 - 100 = 233 ms from
                // now.
                offsetTimeSpan = Math2D.clamp(currentTime - startTime, ANIMATION_DURATION_MILLIS, 0L)
                startTime = currentTime
                startClientRect.set(currentClientRect)
                targetClientRect.set(left, top, right, bottom)
                isDirty = true
                return
            }
        } else {
            // An empty previous cell or area means nothing has been placed yet, either on the
            // first draw or after clearPrevClientRect. Animating from an empty rectangle would
            // grow the area out of nothing.
            if (prevCellRect.isEmpty || currentClientRect.isEmpty) {
                // 描画されたことが無い場合は即座にセットする。
                prevCellRect.set(cellRect)
                currentClientRect.set(left, top, right, bottom)
                return
            } else if ( DrawUtils.isAlmostSamePixel(prevCellRect.left, cellRect.left) &&
                        DrawUtils.isAlmostSamePixel(prevCellRect.top, cellRect.top) &&
                        DrawUtils.isAlmostSamePixel(prevCellRect.right, cellRect.right) &&
                        DrawUtils.isAlmostSamePixel(prevCellRect.bottom, cellRect.bottom) &&
                        DrawUtils.isAlmostSamePixel(currentClientRect.left, left) &&
                        DrawUtils.isAlmostSamePixel(currentClientRect.top, top) &&
                        DrawUtils.isAlmostSamePixel(currentClientRect.right, right) &&
                        DrawUtils.isAlmostSamePixel(currentClientRect.bottom, bottom)) {
                // セルもクライアント領域もほぼ変わらない場合はアニメーションせずにそのままセットする
                prevCellRect.set(cellRect)
                // Differences within the isAlmostSamePixel tolerance are applied directly, so tiny
                // jitters never start an animation.
                currentClientRect.set(left, top, right, bottom)
                return
            }
        }

        // アニメーションをセットする
        inRectAnimation = true
        // This is reached in three cases: the cell moved while no animation was running, the cell
        // moved during an animation, or the area changed while idle. The animation then starts
        // from wherever currentClientRect is now.
        prevCellRect.set(cellRect)
        startTime = currentTime - ANIMATION_FRAME_PER_MILLIS
        offsetTimeSpan = 0L
        startClientRect.set(currentClientRect)
        targetClientRect.set(left, top, right, bottom)
        // The first step is computed right away, so currentClientRect has already moved when draw
        // uses it below.
        if (DrawUtils.lerpRect(startTime, currentTime, ANIMATION_DURATION_MILLIS - offsetTimeSpan, startClientRect, targetClientRect, currentClientRect)) {
            inRectAnimation = false
        }
        isDirty = true
    }
    /**
     * Resets all animation state, so the next non-empty cell is placed immediately instead of
     * animating.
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
     * 描画処理を行います。
     */
    fun draw(canvas: Canvas, screenWidth: Int, screenHeight: Int, cellRect: RectF, currentTime: Long, anonymous: Boolean) {
        // Reset before anything else. Every early return below therefore reports no further
        // animation unless a step sets the flag again.
        isDirty = false

        // The client area is the cell inset by cellPadding on every side. For example, a cell 100
        // wide with padding 8 gives an area 84 wide.
        val clientRectLeft = cellRect.left + palette.cellPadding
        val clientRectTop = cellRect.top + palette.cellPadding
        val clientRectRight = cellRect.right - palette.cellPadding
        val clientRectBottom = cellRect.bottom - palette.cellPadding
        // A cell smaller than twice the padding leaves no area to draw. The state is then cleared
        // instead of animating toward a rectangle with no size.
        if (clientRectRight - clientRectLeft <= 0f || clientRectBottom - clientRectTop <= 0f) {
            clearPrevClientRect()
            return
        }

        setClientRect(cellRect, clientRectLeft, clientRectTop, clientRectRight, clientRectBottom, currentTime)

        // The area is tested against the screen only after setClientRect. Cells off screen still
        // advance their animation, but they draw nothing.
        if (currentClientRect.left > screenWidth ||
                currentClientRect.top > screenHeight ||
                currentClientRect.right < 0f ||
                currentClientRect.bottom < 0f) {
            return
        }

        // 描画
        documentPager.draw(canvas, currentClientRect.left, currentClientRect.top, currentClientRect.right, currentClientRect.bottom, currentTime)
        // Page animations inside the pager also keep isAnimating true.
        if (documentPager.isAnimating) {
            isDirty = true
        }

        // 匿名に設定されておらず、author が誰なのか分かっている場合のみ、名前を描画する。
        if (!anonymous) {
            // The author is read right after this call. If no author is set, or the author is
            // empty, no label is drawn. The onAuthorLoaded hook set in init forwards to
            // onInvalidated.
            item.loadAuthor(context)
            item.author
                    ?.takeIf { !it.isEmpty() }
                    ?.let {
                        val authorName = it.name
                        val authorLabelWidth = palette.blackTextPaint.measureText(authorName)
                        // The band is one font line high (metrics bottom minus top), and it sits
                        // on the bottom edge of the area.
                        val fontHeight = palette.blackTextPaint.fontMetrics.run { bottom - top }
                        val authorLabelTop = currentClientRect.bottom - fontHeight
                        canvas.drawRect(currentClientRect.left, authorLabelTop, currentClientRect.right, authorLabelTop + fontHeight, palette.bgLabelPaint)

                        // The name's box is fitted into the band, with cellLabelPaddingH kept free
                        // on the left and the right.
                        Math2D.uniformRect(authorLabelWidth, fontHeight, currentClientRect.left + palette.cellLabelPaddingH, authorLabelTop, currentClientRect.width() - (palette.cellLabelPaddingH * 2f), fontHeight, workRectF)

                        if (workRectF.width() < authorLabelWidth) {
                            // 矩形からはみ出てしまう場合は scale して表示する
                            val scaleX = workRectF.width() / authorLabelWidth
                            // The text is scaled down on both axes by the factor that uniformRect
                            // produced. A name twice as wide as the space therefore draws at half
                            // size.
                            val scaleY = workRectF.height() / fontHeight

                            val tx = workRectF.left
                            // fontMetrics.top is negative on Android. Subtracting the scaled top
                            // moves the baseline down, so the glyph tops line up with
                            // workRectF.top.
                            val ty = workRectF.top - (palette.blackTextPaint.fontMetrics.top * scaleY)
                            val save = canvas.save()
                            canvas.translate(tx, ty)
                            canvas.scale(scaleX, scaleY)
                            canvas.drawText(authorName, 0f, 0f, palette.blackTextPaint)
                            canvas.restoreToCount(save)
                        } else {
                            // 収まる場合は中央揃えでそのまま描画する
                            canvas.drawText(authorName, currentClientRect.centerX() - (authorLabelWidth * 0.5f), authorLabelTop - palette.blackTextPaint.fontMetrics.top, palette.blackTextPaint)
                        }
                    }
        }

        // Drawn last so that the border lies above both the page and the name band.
        canvas.drawRect(currentClientRect, palette.borderForComparingPaint)
    }

    /**
     * レンダラを破棄します。
     */
    fun release() {
        // Callbacks are detached before release, so a late pager or author event cannot reach
        // onInvalidated after this renderer is gone.
        documentPager.onInvalidated = null
        documentPager.release()
        item.unloadAuthor()
        item.onAuthorLoaded = null
    }

    /**
     * Both pager invalidation and author loading are forwarded as onInvalidated(this). This lets
     * the owner tell which renderer needs to be redrawn.
     */
    init {
        documentPager.onInvalidated = { onInvalidated?.invoke(this) }
        item.onAuthorLoaded = { onInvalidated?.invoke(this) }
    }

}
