/*
 * Carries TrajectoryPointer's settings with a single StrokePoint in place of its packed point
 * bytes.
 */
package tv.dratenix.loilonote.ui

import tv.dratenix.rendering.ink.StrokePoint

class TrajectoryPointerEvent(val id: String, val type: Int, val color: Int, val durationMillis: Long, val pivotRadius: Float, val rangeRadius: Float,
                             val point: StrokePoint) {

}
