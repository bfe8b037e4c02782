package tv.dratenix.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayCalibration {
    private static final float MILLIMETERS_PER_INCH = 25.4f;

    /**
     * Converts the specified length in millimeters to pixels.
     *
     * @param  context  The execution context.
     * @param  mm  The length in millimeters.
     * @return  The length in pixels.
     */
    public static float millimetersToPixels(
        Context context,
        float mm
    ) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // A density of 160 dpi turns 25.4 mm into 160 px.
        return mm / MILLIMETERS_PER_INCH * displayMetrics.densityDpi;
    }

    /**
     * Converts the specified dp coordinate to pixels based on scale of the default screen.
     *
     * @param  context  The execution context.
     * @param  dp  The dp coordinate to convert (for example 160 dp).
     * @return  Converted pixel count.
     */
    public static float dpToPixels(
        Context context,
        float dp
    ) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Density is the scale relative to 160 dpi, so 10 dp at 2.0 density is 20 px.
        return dp * displayMetrics.density;
    }

    public static float pixelsToDp(
        Context context,
        float px
    ) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return px / displayMetrics.density;
    }

    public static float pixelsToMillimeters(
        Context context,
        int px
    ) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The value is cast to float before dividing so the result keeps its fraction: 160 px at
        // 160 dpi is 25.4 mm.
        return ((float)px / (float)displayMetrics.densityDpi) * MILLIMETERS_PER_INCH;
    }

    private DisplayCalibration() {}
}
