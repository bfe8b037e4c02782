/*
 * Gives PointF a copy that returns a new, separate point with equal coordinates.
 */
package tv.dratenix.loilonote.util

import android.graphics.PointF

fun PointF.copy(): PointF {
  return PointF(x, y)
}
