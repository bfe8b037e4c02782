/*
 * Measures the shorter way around the hue circle as a fraction of 360; 350 and 10 give 20/360.
 */
package tv.dratenix.loilonote.util

import kotlin.math.abs
import kotlin.math.min

object HsvUtils {

  fun hueLength(hue1: Float, hue2: Float): Float {
    val inner = abs(hue1 - hue2)
    val outer = abs(360.0f - inner) // running both ways
    return min(inner, outer) / 360.0f
  }
}
