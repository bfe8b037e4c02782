/*
 * Draws the previous and next flip buttons next to thumbnails, each paired with a vertical
 * separator, and reports where drawing ended. The constructor reads all sizes, colours and icons
 * once, so drawing only reuses them. The public drawPreviousButton lays out the button and then
 * the separator, while drawNextButton does the reverse. Both are bottom-aligned to allowedHeight,
 * and both return the x where the next item should start, advancing by getWidthWithinSeparator.
 */
package tv.dratenix.loilonote.submission

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.content.ContextCompat
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.util.VectorDrawableUtil
import tv.dratenix.utils.BitmapContainer

/**
 * hMargin is the horizontal gap in pixels around the button and the separator; it counts four
 * times in the total width.
 */
class SubmissionFlipButtonRenderer(context: Context, val hMargin: Int) {

  val separatorWidth: Int

  private val separatorPaint: Paint

  val buttonWidth: Int
  val buttonHeight: Int

  private val backgroundFillPaint: Paint
  private val backgroundStrokePaint: Paint
  val circleRadius: Float
  val navBeforeVectorDrawable: VectorDrawableCompat?
  val navNextVectorDrawable: VectorDrawableCompat?
  val navPaint: Paint


  init {
    separatorWidth = context.resources.getDimensionPixelSize(R.dimen.thumbnail_separator_width)

    separatorPaint = Paint().apply {
      isAntiAlias = true
      style = Paint.Style.FILL
      color = ContextCompat.getColor(context, R.color.thumbnail_separator)
    }

    buttonWidth = context.resources.getDimensionPixelSize(R.dimen.thumbnail_flip_button_width)
    buttonHeight = context.resources.getDimensionPixelSize(R.dimen.thumbnail_flip_button_height)

    backgroundFillPaint = Paint().apply {
      isAntiAlias = true
      style = Paint.Style.FILL
      color = ContextCompat.getColor(context, R.color.thumbnail_background)
    }

    backgroundStrokePaint = Paint().apply {
      isAntiAlias = true
      style = Paint.Style.STROKE
      color = ContextCompat.getColor(context, R.color.transparent_button_fill)
      // Unlike the other sizes this keeps the fractional dimension, so the outline can be a
      // fraction of a pixel.
      strokeWidth = context.resources.getDimension(R.dimen.divider)
    }

    circleRadius = context.resources.getDimensionPixelSize(R.dimen.thumbnail_flip_button_circle_radius).toFloat()

    // May be null if the drawable cannot be created; the arrow is then skipped and only the
    // background is drawn.
    navBeforeVectorDrawable = VectorDrawableCompat.create(
        context.resources,
        R.drawable.ic_navigate_before_vector,
        context.theme
    )

    navNextVectorDrawable = VectorDrawableCompat.create(
        context.resources,
        R.drawable.ic_navigate_next_vector,
        context.theme
    )

    navPaint = Paint().apply {
      isAntiAlias = true
      style = Paint.Style.FILL
      color = ContextCompat.getColor(context, R.color.mark_dark_gray)
    }
  }

  fun getWidthWithinSeparator(): Int {
    // Adds the button plus its trailing margin, one gap margin, and the separator with a margin on
    // each side; e.g. buttonWidth 40, hMargin 8 and separatorWidth 2 give 48 + 8 + 18 = 74.
    return (buttonWidth + hMargin) + (hMargin) + (hMargin + separatorWidth + hMargin)
  }

  private inline fun drawBackgroundRect(canvas: Canvas,
                                        left: Float,
                                        top: Float,
                                        right: Float,
                                        bottom: Float) {
    // The fill goes first so the stroke is drawn over it and stays visible at the edges.
    canvas.drawRect(left, top, right, bottom, backgroundFillPaint)
    canvas.drawRect(left, top, right, bottom, backgroundStrokePaint)
  }

  private inline fun drawBackgroundCircle(canvas: Canvas,
                                          cx: Float,
                                          cy: Float) {
    canvas.drawCircle(cx, cy, circleRadius, backgroundFillPaint)
  }

  private inline fun drawPreviousNavigation(canvas: Canvas,
                                            cx: Float,
                                            cy: Float) {
    // A new bitmap is made from the vector on every draw, and use closes its container after
    // drawBitmap. The halves use integer division, so an odd width such as 25 gives 12 and puts
    // the icon's centre half a pixel right of cx.
    navBeforeVectorDrawable?.let { drawable ->
      BitmapContainer(VectorDrawableUtil.getBitmap(drawable)).use {
        it.get().let { bitmap ->
          canvas.drawBitmap(
              bitmap,
              cx - bitmap.width / 2,
              cy - it.get().height / 2,
              navPaint
          )
        }
      }
    }
  }

  private inline fun drawNextNavigation(canvas: Canvas,
                                        cx: Float,
                                        cy: Float) {
    navNextVectorDrawable?.let { drawable ->
      BitmapContainer(VectorDrawableUtil.getBitmap(drawable)).use {
        it.get().let { bitmap ->
          canvas.drawBitmap(bitmap,
              cx - bitmap.width / 2,
              cy - it.get().height / 2,
              navPaint
          )
        }
      }
    }
  }

  private fun drawPreviousButton(canvas: Canvas,
                                 left: Float,
                                 top: Float,
                                 right: Float,
                                 bottom: Float) {
    drawBackgroundRect(
        canvas,
        left,
        top,
        right,
        bottom
    )

    // This is the centre of the button rectangle, where both the circle and the arrow are placed.
    val cx = left + (right - left) / 2
    val cy = top + (bottom - top) / 2
    drawBackgroundCircle(
        canvas,
        cx,
        cy
    )

    drawPreviousNavigation(
        canvas,
        cx,
        cy
    )
  }

  private fun drawNextButton(canvas: Canvas,
                             left: Float,
                             top: Float,
                             right: Float,
                             bottom: Float) {
    drawBackgroundRect(
        canvas,
        left,
        top,
        right,
        bottom
    )

    val cx = left + (right - left) / 2
    val cy = top + (bottom - top) / 2
    drawBackgroundCircle(
        canvas,
        cx,
        cy
    )

    drawNextNavigation(
        canvas,
        cx,
        cy
    )
  }

  fun drawPreviousButton(canvas: Canvas, offsetX: Int, allowedHeight: Int, translateX: Float): Int {
    // This is the button's top, so the button sits at the bottom of the allowed height; if
    // allowedHeight is below buttonHeight the top is negative.
    var offsetHeight = allowedHeight - buttonHeight

    val buttonL = offsetX + hMargin
    val buttonR = buttonL + buttonWidth

    // translateX shifts only what is drawn; the layout values and the returned x ignore it.
    drawPreviousButton(
        canvas,
        buttonL + translateX,
        offsetHeight.toFloat(),
        buttonR + translateX,
        allowedHeight.toFloat()
    )

    val separatorL = buttonR + hMargin + hMargin
    val separatorR = separatorL + separatorWidth

    canvas.drawRect(separatorL + translateX,
        offsetHeight.toFloat(),
        separatorR + translateX,
        allowedHeight.toFloat(),
        separatorPaint
    )

    // This equals offsetX + getWidthWithinSeparator(), e.g. 100 + 74 = 174 with the sizes above.
    return separatorR + hMargin
  }

  fun drawNextButton(canvas: Canvas, offsetX: Int, allowedHeight: Int, translateX: Float): Int {
    var offsetHeight = allowedHeight - buttonHeight

    val separatorL = offsetX + hMargin
    val separatorR = separatorL + separatorWidth

    canvas.drawRect(separatorL + translateX,
        offsetHeight.toFloat(),
        separatorR + translateX,
        allowedHeight.toFloat(),
        separatorPaint
    )

    var buttonL = separatorR + hMargin + hMargin
    var buttonR = buttonL + buttonWidth

    drawNextButton(
        canvas,
        buttonL + translateX,
        offsetHeight.toFloat(),
        buttonR + translateX,
        allowedHeight.toFloat()
    )

    // This is the same advance as drawPreviousButton: offsetX + hMargin + separatorWidth + 2 *
    // hMargin + buttonWidth + hMargin.
    return buttonR + hMargin
  }
}
