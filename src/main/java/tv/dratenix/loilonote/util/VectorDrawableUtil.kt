package tv.dratenix.loilonote.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.graphics.drawable.VectorDrawableCompat

object VectorDrawableUtil {

  /**
   * Renders the vector at its intrinsic size into a new bitmap; the caller owns and recycles it.
   */
  fun getBitmap(drawable: VectorDrawableCompat): Bitmap {
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
  }
}
