/*
 * Turns a path markup string into a Path and draws it filled, optionally with a stroked outline,
 * in either normal or pressed colors. The size is an explicit width and height, or the path bounds
 * times screen density, plus margins. onBoundsChange builds one matrix that moves, rotates, fits
 * and centers the path inside the given bounds. draw then renders that transformed path. Colors,
 * alpha and color filter may change between draws. Until onBoundsChange runs, draw renders the
 * path in its raw markup coordinates.
 */
package tv.dratenix.loilonote.path_markup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF

import kotlin.math.max
import kotlin.math.min

import tv.dratenix.rendering.utils.PathMarkup

class PathMarkupDrawer(
    private val context: Context,
    private val markup: String,
    private var color: Int,
    private var pressedColor: Int?,
    private val width: Int,
    private val height: Int,
    private val margin: Rect,
    private val rotation: Rotation,
    outlineDrawing: Boolean,
    outlineStrokeWidth: Float,
    private val outlineColor: Int,
    private val outlinePressedColor: Int?,
    outlineAlpha: Float) {
  private val paint = Paint().apply {
    isAntiAlias = true
    style = Paint.Style.FILL
  }

  /**
   * Rebuilt from the same markup in onBoundsChange, so pathBounds below always holds the
   * untransformed bounds of this markup.
   */
  private var path: Path = PathMarkup.buildPathFromMarkup(markup)
  private val pathBounds = RectF()
  private val pathTransform = Matrix()
  private var fillAlpha = 255
  /**
   * Outline opacity as 0..255, clamped: an outlineAlpha of 0.5 gives 128, and values above 1 give
   * 255. setAlpha later overwrites it.
   */
  private var outlineDrawAlpha = min(255, max(0, Math.round(255 * outlineAlpha)))
  private val outlinePaint = if (outlineDrawing) {
    Paint().apply {
      isAntiAlias = true
      style = Paint.Style.STROKE
      strokeWidth = outlineStrokeWidth
      alpha = min(255, max(0, Math.round(255 * outlineAlpha)))
    }
  } else {
    null
  }

  /**
   * Bounds are measured before any transform, so pathWidth, pathHeight and all sizing below work
   * in markup units.
   */
  init {
    path.computeBounds(pathBounds, false)
  }

  /**
   * Under a 90 or 270 degree rotation the path's width and height swap, so 24x12 bounds report
   * pathWidth 12 and pathHeight 24.
   */
  private val pathWidth get() = rotation.selectWidth(pathBounds.width(), pathBounds.height())
  private val pathHeight get() = rotation.selectHeight(pathBounds.width(), pathBounds.height())

  /**
   * An explicit width wins. Otherwise the density-scaled path width is used, stretched to keep the
   * path's aspect ratio when only height is given. E.g. bounds 24x12, density 2, height 48:
   * autoWidth 48, autoHeight 24, result round(48 * 48/24) = 96.
   */
  private fun getDrawableWidth(): Int {
    if (width > 0) {
      return width
    } else {
      val autoWidth = pathWidth * context.resources.displayMetrics.density
      if (height > 0) {
        val autoHeight = pathHeight * context.resources.displayMetrics.density
        if (autoHeight > 0) {
          return Math.round(autoWidth * (height / autoHeight))
        }
      }
      return Math.round(autoWidth)
    }
  }
  /**
   * Mirror of getDrawableWidth: with width 96 and the same 24x12 path at density 2, the height is
   * round(24 * 96/48) = 48.
   */
  private fun getDrawableHeight(): Int {
    if (height > 0) {
      return height
    } else {
      val autoHeight = pathHeight * context.resources.displayMetrics.density
      if (width > 0) {
        val autoWidth = pathWidth * context.resources.displayMetrics.density
        if (autoWidth > 0) {
          return Math.round(autoHeight * (width / autoWidth))
        }
      }
      return Math.round(autoHeight)
    }
  }

  /**
   * Returns false and changes nothing when both colors already match; stored colors take effect at
   * the next draw.
   */
  fun setPathColor(color: Int, pressedColor: Int?): Boolean {
    if (this.color == color && this.pressedColor == pressedColor) {
      return false
    }
    this.color = color
    this.pressedColor = pressedColor
    return true
  }

  /**
   * The outline is painted first, so the fill covers the inner half of the stroke. Each paint's
   * alpha is its color's own alpha scaled by the drawer alpha, e.g. color alpha 128 with alpha 255
   * gives 128. A null canvas draws nothing.
   */
  fun draw(canvas: Canvas?, pressed: Boolean) {
    outlinePaint?.let {
      if (pressed && outlinePressedColor != null) {
        it.color = outlinePressedColor
      } else {
        it.color = outlineColor
      }
      it.alpha = Color.alpha(it.color) * outlineDrawAlpha / 255
      canvas?.drawPath(path, it)
    }
    // let takes a local copy of the mutable pressedColor, so the null check can smart-cast it.
    pressedColor.let {
      if (pressed && it != null) {
        paint.color = it
      } else {
        paint.color = color
      }
    }
    paint.alpha = Color.alpha(paint.color) * fillAlpha / 255
    canvas?.drawPath(path, paint)
  }

  /**
   * The stored alphas are applied in draw, where they multiply each color's own alpha. The direct
   * paint assignments only last until the next draw, and until then they are what getOpacity sees.
   */
  fun setAlpha(alpha: Int) {
    fillAlpha = alpha
    outlineDrawAlpha = alpha
    paint.alpha = alpha
    outlinePaint?.let {
      it.alpha = alpha
    }
  }

  /**
   * Judged from the fill paint only, using the alpha left by the last draw or setAlpha.
   */
  fun getOpacity(): Int =
      if (paint.xfermode != null) {
        PixelFormat.TRANSLUCENT
      } else {
        when (paint.alpha) {
          0 -> PixelFormat.TRANSPARENT
          255 -> PixelFormat.OPAQUE
          else -> PixelFormat.TRANSLUCENT
        }
      }

  fun setColorFilter(colorFilter: ColorFilter?) {
    paint.colorFilter = colorFilter
    outlinePaint?.let {
      it.colorFilter = colorFilter
    }
  }

  fun onBoundsChange(bounds: Rect) {
    // Path.transform changes the path in place, so the path is rebuilt from markup to keep
    // matrices from stacking across repeated bound changes.
    path = PathMarkup.buildPathFromMarkup(markup)

    pathTransform.reset()
    // Move the top-left corner to the origin, rotate about the center of the unrotated box, then
    // shift the rotated box back to the origin. At 90 degrees a 24x12 box spans x 6..18, y -6..18,
    // and the shift (-6, 6) moves it to a 12x24 box at 0,0.
    pathTransform.setTranslate(-pathBounds.left, -pathBounds.top)
    if (rotation != Rotation.NONE) {
      pathTransform.postRotate(rotation.degrees, pathBounds.width() * 0.5f, pathBounds.height() * 0.5f)
      pathTransform.postTranslate((pathWidth - pathBounds.width()) * 0.5f,
          (pathHeight - pathBounds.height()) * 0.5f)
    }

    // An empty path skips both scaling stages, so pathWidth and pathHeight are never zero divisors
    // here.
    if (pathBounds.width() > 0 && pathBounds.height() > 0) {
      val width = getDrawableWidth().toFloat()
      val height = getDrawableHeight().toFloat()
      // A uniform scale fits the path inside the drawable size without distortion. The leftover
      // space is split evenly on both sides, then shifted by the left and top margins.
      val scale = min(width / pathWidth, height / pathHeight)

      pathTransform.postScale(scale, scale)
      pathTransform.postTranslate(width * 0.5f - pathWidth * scale * 0.5f + margin.left,
          height * 0.5f - pathHeight * scale * 0.5f + margin.top)

      // The second stage fits the whole intrinsic box, margins included, into the real bounds,
      // again uniformly and centered.
      val realWidth = intrinsicWidth.toFloat()
      val realHeight = intrinsicHeight.toFloat()
      val actualScale = min(bounds.width() / realWidth, bounds.height() / realHeight)

      pathTransform.postScale(actualScale, actualScale)
      pathTransform.postTranslate(
          bounds.width() * 0.5f - realWidth * actualScale * 0.5f,
          bounds.height() * 0.5f - realHeight * actualScale * 0.5f)
    }

    path.transform(pathTransform)
  }

  /**
   * Size including margins, recomputed on every read from the current density and the constructor
   * sizes.
   */
  val intrinsicWidth: Int get() = getDrawableWidth() + margin.left + margin.right
  val intrinsicHeight: Int get() = getDrawableHeight() + margin.top + margin.bottom

  /**
   * flipXY marks the quarter turns, where the path's width and height swap.
   */
  enum class Rotation(val degrees: Float, val flipXY: Boolean) {
    NONE(0f, false),
    ROTATE_90(90f, true),
    ROTATE_180(180f, false),
    ROTATE_270(270f, true);

    fun selectWidth(width: Float, height: Float) = if (flipXY) height else width
    fun selectHeight(width: Float, height: Float) = if (flipXY) width else height
  }

  companion object {
    /**
     * 1, 2 and 3 map to the quarter-turn rotations; any other value, including 0 and negatives,
     * gives NONE.
     */
    fun rotationFromInt(rotation: Int): Rotation = when (rotation) {
      1 -> Rotation.ROTATE_90
      2 -> Rotation.ROTATE_180
      3 -> Rotation.ROTATE_270
      else -> Rotation.NONE
    }
  }
}
