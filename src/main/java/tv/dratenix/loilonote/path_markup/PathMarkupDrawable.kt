/*
 * Stateful drawable that renders a single PathMarkupDrawer and forwards alpha, color filter and
 * bounds to it, invalidating after each. It tracks only the pressed state from the view's state
 * set and passes it to every draw, while size and opacity come straight from the drawer.
 */
package tv.dratenix.loilonote.path_markup

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import tv.dratenix.loilonote.path_markup.PathMarkupDrawer.Rotation

class PathMarkupDrawable(
    context: Context,
    markup: String, color: Int, pressedColor: Int?,
    width: Int, height: Int, margin: Rect,
    rotation: Rotation, outlineDrawing: Boolean, outlineStrokeWidth: Float,
    outlineColor: Int, outlinePressedColor: Int?,
    outlineAlpha: Float
) : Drawable() {
    private val drawer: PathMarkupDrawer = PathMarkupDrawer(context, markup, color, pressedColor, width, height,
            margin, rotation, outlineDrawing, outlineStrokeWidth, outlineColor, outlinePressedColor, outlineAlpha)
    private var pressed = false

    /**
     * Redraws only when the drawer's setPathColor returns true; otherwise no invalidation is
     * requested.
     */
    fun setPathColor(color: Int, pressedColor: Int?) {
        if(drawer.setPathColor(color, pressedColor)) {
            invalidateSelf()
        }
    }

    override fun draw(canvas: Canvas?) {
        drawer.draw(canvas, pressed)
    }

    override fun setAlpha(alpha: Int) {
        drawer.setAlpha(alpha)
        invalidateSelf()
    }

    override fun getOpacity(): Int {
        return drawer.getOpacity()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawer.setColorFilter(colorFilter)
        invalidateSelf()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        drawer.onBoundsChange(bounds)
        invalidateSelf()
    }

    override fun onStateChange(state: IntArray?): Boolean {
        if(state != null) {
            val wasPressed = pressed
            pressed = state.contains(android.R.attr.state_pressed)

            // Other state changes, such as focus or disabled, do not trigger a redraw here.
            if(wasPressed != pressed) {
                invalidateSelf()
            }
        }

        return super.onStateChange(state)
    }

    override fun getIntrinsicWidth(): Int {
        return drawer.intrinsicWidth
    }

    override fun getIntrinsicHeight(): Int {
        return drawer.intrinsicHeight
    }

    override fun isStateful(): Boolean {
        // Returning true makes the view pass its state set to onStateChange; without it pressed
        // would never change.
        return true
    }

}
