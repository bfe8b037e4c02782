/*
 * Drawable with two looks: a default path-markup drawing and an optional one used while the view
 * is in the checked state. Both are PathMarkupDrawer instances, and alpha, color filter and bounds
 * are forwarded to whichever of them exist at the time of the call. onStateChange records pressed
 * and checked from the state set; draw, intrinsic width and intrinsic height use the checked
 * drawer only when it exists and checked is true, and the default drawer otherwise.
 */
package tv.dratenix.loilonote.path_markup

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import tv.dratenix.loilonote.path_markup.PathMarkupDrawer.Rotation

class CheckablePathMarkupDrawable(
        val context: Context,
        markup: String, color: Int, pressedColor: Int?,
        width: Int, height: Int, margin: Rect,
        rotation: Rotation, outlineDrawing: Boolean, outlineStrokeWidth: Float,
        outlineColor: Int, outlinePressedColor: Int?,
        outlineAlpha: Float
) : Drawable() {
    private val drawer: PathMarkupDrawer = PathMarkupDrawer(context, markup, color, pressedColor,
            width, height, margin, rotation, outlineDrawing, outlineStrokeWidth,
            outlineColor, outlinePressedColor, outlineAlpha)
    /**
     * Stays null until setOnState is called; while null the checked state has no visible effect.
     */
    private var drawerOn: PathMarkupDrawer? = null

    private var pressed = false
    private var checked = false

    fun setOnState(markup: String, color: Int, pressedColor: Int?,
                   width: Int, height: Int, margin: Rect,
                   rotation: Rotation, outlineDrawing: Boolean, outlineStrokeWidth: Float,
                   outlineColor: Int, outlinePressedColor: Int?,
                   outlineAlpha: Float) {
        // Replaces any earlier checked drawer; the new one does not receive alpha, color filter or
        // bounds already applied to this drawable, and no redraw is requested.
        drawerOn = PathMarkupDrawer(context, markup, color, pressedColor,
                width, height, margin, rotation, outlineDrawing, outlineStrokeWidth,
                outlineColor, outlinePressedColor, outlineAlpha)
    }

    override fun draw(canvas: Canvas?) {
        // The pressed flag goes to whichever drawer is chosen, so each look has its own pressed
        // colors.
        drawerOn?.takeIf { checked }?.let {
            it.draw(canvas, pressed)
        } ?: drawer.draw(canvas, pressed)
    }

    override fun setAlpha(alpha: Int) {
        drawer.setAlpha(alpha)
        drawerOn?.setAlpha(alpha)
        invalidateSelf()
    }

    override fun getOpacity(): Int {
        // Opacity comes from the default drawer even when the checked one is showing.
        return drawer.getOpacity()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawer.setColorFilter(colorFilter)
        drawerOn?.setColorFilter(colorFilter)
        invalidateSelf()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        drawer.onBoundsChange(bounds)
        drawerOn?.onBoundsChange(bounds)
        invalidateSelf()
    }

    override fun onStateChange(state: IntArray?): Boolean {
        if (state != null) {
            val lastPressed = pressed
            pressed = state.contains(android.R.attr.state_pressed)

            val lastChecked = checked
            checked = state.contains(android.R.attr.state_checked)

            // Redraws only on a real change; going from pressed and checked to checked alone
            // invalidates once, while a repeated identical state set does not.
            if (lastPressed != pressed || lastChecked != checked) {
                invalidateSelf()
            }
        }
        return super.onStateChange(state)
    }

    override fun getIntrinsicWidth(): Int {
        return drawerOn?.takeIf { checked }?.intrinsicWidth ?:
                drawer.intrinsicWidth
    }

    override fun getIntrinsicHeight(): Int {
        return drawerOn?.takeIf { checked }?.intrinsicHeight ?:
                drawer.intrinsicHeight
    }

    override fun isStateful(): Boolean {
        return true
    }
}
