/*
 * Turns one-finger gestures into desktop panning through the shared accumulator. A touch down
 * stops any running scroll. While the drag manager reports a scaled or captured desktop, each
 * scroll starts a manipulation if none is open and then writes the translated result back to
 * scaleTranslation. Flings only pass their velocity on.
 */
package tv.dratenix.loilonote.desktop

import android.view.GestureDetector
import android.view.MotionEvent

internal class DesktopGestureListener(private val desktopView: DesktopView) : GestureDetector.OnGestureListener {
    override fun onDown(e: MotionEvent): Boolean {
        desktopView.stopScroll()
        return true
    }

    override fun onShowPress(e: MotionEvent) {}
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        val accumulator = desktopView.accumulator
        // A pinch is driven by the scale listener, so scroll events are consumed and ignored until
        // it ends.
        if (accumulator.isScaling) {
            return true
        }
        if (desktopView.dragManager.isScaled || desktopView.dragManager.isDesktopCaptured) {
            // The manipulation is opened once, after stopping animation and refreshing the
            // viewport, so it starts from the current size, viewport, bounds and translation.
            if (!accumulator.isManipulating) {
                desktopView.stopAnimation()
                desktopView.updateViewport()
                accumulator.beginManipulation(
                    desktopView.width, desktopView.height,
                    desktopView.viewport, desktopView.contentBounds, desktopView.scaleTranslation
                )
            }
            desktopView.scaleTranslation = accumulator.translate(distanceX, distanceY)
        } else if (accumulator.isManipulating) {
            desktopView.endManipulation()
        }
        return true
    }

    override fun onLongPress(e: MotionEvent) {}
    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        desktopView.accumulator.setFling(velocityX, velocityY)
        return true
    }
}
