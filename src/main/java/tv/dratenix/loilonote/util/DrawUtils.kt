/*
 * Interpolates colors and rectangles by the time passed since an animation began. Both methods
 * turn (currentTime - startTime) over durationTime into a rate through Math2D easing, linear for
 * colors and quadratic ease-out for rectangles. They then blend each part with Math2D.lerp.
 */
package tv.dratenix.loilonote.util

import android.graphics.Color
import android.graphics.RectF
import tv.dratenix.utils.Math2D

object DrawUtils {

  /**
   * True when two coordinates differ by under half a pixel, e.g. 10.2 and 10.6.
   */
  fun isAlmostSamePixel(value1: Float, value2: Float): Boolean {
    return Math.abs(value1 - value2) < 0.5f
  }

  fun lerpColor(
      startTime: Long,
      currentTime: Long,
      durationTime: Long,
      startColor: Int,
      endColor: Int
    ): Int {

    val timeRate = Math2D.linearEase(
        (currentTime - startTime), durationTime, 0f, 1f)

    // Each ARGB channel is blended on its own as a float and then truncated back to an int.
    val startA = Color.alpha(startColor)
    val startR = Color.red(startColor)
    val startG = Color.green(startColor)
    val startB = Color.blue(startColor)

    val endA = Color.alpha(endColor)
    val endR = Color.red(endColor)
    val endG = Color.green(endColor)
    val endB = Color.blue(endColor)

    val a = Math2D.lerp(startA.toFloat(), endA.toFloat(), timeRate).toInt()
    val r = Math2D.lerp(startR.toFloat(), endR.toFloat(), timeRate).toInt()
    val g = Math2D.lerp(startG.toFloat(), endG.toFloat(), timeRate).toInt()
    val b = Math2D.lerp(startB.toFloat(), endB.toFloat(), timeRate).toInt()

    return Color.argb(a, r, g, b)
  }

  fun lerpRect(
      startTime: Long,
      currentTime: Long,
      durationTime: Long,
      startRect: RectF,
      endRect: RectF,
      dstRect: RectF
    ): Boolean {

    val timeSpent = (currentTime - startTime)
    val timeRate = Math2D.quadraticEaseOut(timeSpent, durationTime, 0f, 1f)

    dstRect.left = Math2D.lerp(startRect.left, endRect.left, timeRate)
    dstRect.top = Math2D.lerp(startRect.top, endRect.top, timeRate)
    dstRect.right = Math2D.lerp(startRect.right, endRect.right, timeRate)
    dstRect.bottom = Math2D.lerp(startRect.bottom, endRect.bottom, timeRate)

    // Returns true once the full duration has passed, so callers can tell the end was reached;
    // dstRect is written either way.
    return (timeSpent >= durationTime)
  }
}
