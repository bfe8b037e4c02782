package tv.dratenix.loilonote.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

/**
 * Renders drawables (vector ones included) into bitmaps.
 */
object VectorDrawableUtil {
    /**
     * Draws the drawable at its intrinsic size (at least 1x1) into a new bitmap, which the caller
     * owns and recycles.
     */
    fun getBitmap(drawable: Drawable): Bitmap {
        // A drawable without an intrinsic size reports -1. A minimum of 1 keeps createBitmap from
        // throwing on a zero or negative size.
        val width = Math.max(1, drawable.intrinsicWidth)
        val height = Math.max(1, drawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Bounds must be set before draw; the default bounds are empty.
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }
}
