/*
 * Turns pinch gestures into combined zoom and pan on the shared accumulator. onScaleBegin marks
 * scaling and onScaleEnd clears it, so onScale acts only between them. Each step opens a
 * manipulation if needed, then passes the focus point, the focus movement since the last step and
 * the detector's scale factor to the accumulator and stores the new scaleTranslation.
 */
package tv.dratenix.loilonote.desktop

import android.view.ScaleGestureDetector

internal class DesktopScaleListener(private val desktopView: DesktopView) : ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Focus point of the previous onScale step; valid only while hasPrevFocus is true.
     */
    private var prevFocusX: Float = 0f
    private var prevFocusY: Float = 0f
    private var hasPrevFocus: Boolean = false

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val accumulator = desktopView.accumulator
        // Events outside a begin/end pair from this listener are ignored.
        if (!accumulator.isScaling) {
            return true
        }

        if (desktopView.dragManager.isScaled || desktopView.dragManager.isDesktopCaptured) {
            if (!accumulator.isManipulating) {
                desktopView.stopAnimation()
                desktopView.updateViewport()
                accumulator.beginManipulation(
                    desktopView.width, desktopView.height,
                    desktopView.viewport, desktopView.contentBounds, desktopView.scaleTranslation
                )
            }

            // On the first step of a pinch the previous focus is seeded with the current one, so
            // that step pans by 0.
            if (!this.hasPrevFocus) {
                prevFocusX = detector.focusX
                prevFocusY = detector.focusY
                hasPrevFocus = true
            }

            // Pan is the focus movement between steps, e.g. focus moving from (100, 200) to (110,
            // 195) gives (10, -5).
            val scrollX = detector.focusX - prevFocusX
            val scrollY = detector.focusY - prevFocusY
            prevFocusX = detector.focusX
            prevFocusY = detector.focusY

            desktopView.scaleTranslation =
                accumulator.scale(detector.focusX, detector.focusY, scrollX, scrollY, detector.scaleFactor)
        } else if (accumulator.isManipulating) {
            // Resetting here makes the next manipulation seed its focus afresh instead of jumping
            // by the old delta.
            this.hasPrevFocus = false
            desktopView.endManipulation()
        }
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        desktopView.accumulator.beginScaling()
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        desktopView.accumulator.endScaling()
        // Cleared so the next pinch does not pan by the distance from where this one ended.
        this.hasPrevFocus = false
    }
}
