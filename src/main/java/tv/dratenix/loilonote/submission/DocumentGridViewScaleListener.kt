/*
 * Drives pinch zoom on the grid. At begin, it cancels drags and puts both the gesture restriction
 * and the layout manager into scaling, unless the drag manager holds an exclusive capture. Each
 * scale step applies the detector's factor around its focus point. It does so only while the
 * restriction mode is SCALING and the layout is scaling, starting a manipulation first if needed.
 */
package tv.dratenix.loilonote.submission

import android.view.ScaleGestureDetector

class DocumentGridViewScaleListener (
    private val view: DocumentGridView
): ScaleGestureDetector.OnScaleGestureListener {

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        if (!view.dragManager.isCaptureExclusive()) {
            view.dragManager.cancelAll()
            view.gestureRestriction.beginScaling()
            view.layoutManager.beginScaling()
        }

        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if (view.gestureRestriction.mode != DocumentGridView.GestureRestriction.Mode.SCALING) {
            return true
        }

        if (!view.layoutManager.isScaling) { return true }

        if (!view.layoutManager.isManipulating) {
            view.layoutManager.beginManipulation()
        }

        // The final false marks this as a scale update, unlike the scroll path, which passes true.
        view.layoutManager.updateLayout(detector.scaleFactor, detector.focusX, detector.focusY, false)
        view.postInvalidateOnAnimation()

        return true
    }

    /**
     * Scaling is ended on both objects even when begin skipped starting it.
     */
    override fun onScaleEnd(detector: ScaleGestureDetector) {
        view.layoutManager.endScaling()
        view.gestureRestriction.endScaling()
    }
}
