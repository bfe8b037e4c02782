package tv.dratenix.loilonote.editor

import android.graphics.Color
import tv.dratenix.loilonote.util.HsvUtils

// HSV distance to the entry color; hue counts ten times as much as saturation and value.
private class ColorDistance(
    private val entry: FloatArray
) : (Int) -> Float {
    /**
     * Lower results mean closer colors; entry holds hue, saturation and value in the order filled
     * by colorToHSV.
     */
    override fun invoke(color: Int): Float {
        val hsv = floatArrayOf(0f, 0f, 0f)
        Color.colorToHSV(color, hsv)
        return HsvUtils.hueLength(hsv[0], entry[0]) * 10 +
            Math.abs(hsv[1] - entry[1]) +
            Math.abs(hsv[2] - entry[2])
    }
}
