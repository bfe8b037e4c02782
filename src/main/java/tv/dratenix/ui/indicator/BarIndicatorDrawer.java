/*
 * Draws a row of four filled grey circles, centred horizontally and vertically in the given
 * rectangle, whose brightness cycles with the supplied time to make a loading indicator. Each dot
 * lights up in turn, lagging the previous one by a fifth of DURATION_MILLS, then fades to
 * LUMINANCE_OFF. The caller supplies the Paint, and draw changes its style, anti-aliasing and
 * colour.
 */
package tv.dratenix.ui.indicator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BarIndicatorDrawer {
    public static final long DELAY_MILLS = 500L;
    public static final long DURATION_MILLS = 300L * 5L;

    private BarIndicatorDrawer() {
        // Nothing
    }

    public static int LUMINANCE_ON = 0xF4;
    public static int LUMINANCE_OFF = 0x66;

    public static void draw(Canvas canvas,
                            float left, float top, float right, float bottom,
                            long timeMills,
                            Paint paint) {
        final float width = right - left;
        final float height = bottom - top;
        final float half_height = height * 0.5f;
        final int num = 4;
        // The layout needs 11 radius units across, so a 110-pixel width gives a radius of 10,
        // unless half the height is smaller.
        final float dot_length = Math.min(width / (num + 1 + num + 2), half_height);
        final float interval = dot_length * 3.0f;
        // The centres span 9 radii and each outer dot adds one radius, so this offset centres the
        // row.
        final float left_offset = width * 0.5f - (num + 1 + num + 2) * dot_length * 0.5f + dot_length;
        final long duration_mills = DURATION_MILLS;
        final float center_y = top + half_height;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        for (int index = 0; index < num; ++index) {
            // Adding one full period keeps the value non-negative before the modulo when timeMills
            // is zero or more; for example, with timeMills 0 and index 1, the result is 1200.
            long delta_mills = ((timeMills + duration_mills) - index * (duration_mills / (num + 1)));
            delta_mills %= duration_mills;
            // Over the first 900 of the 1500 ms cycle, alpha rises from 0 to 1, so the dot fades
            // from on to off, then stays off.
            float alpha = delta_mills / (duration_mills * (num - 1) / (float)(num + 1));
            alpha = Math.max(0.0f, Math.min(1.0f, alpha));
            int luminance = Math.round((LUMINANCE_ON - LUMINANCE_OFF) * (1.0f - alpha) + LUMINANCE_OFF);
            paint.setColor(Color.argb(0xFF, luminance, luminance, luminance));
            canvas.drawCircle(left + left_offset + interval * index, center_y, dot_length, paint);
        }
    }
}
