/*
 * Converts ARGB color ints to "#AARRGGBB" strings and back through Color.parseColor.
 */
package tv.dratenix.utils;

import android.graphics.Color;
import android.support.annotation.NonNull;

public final class ColorStringConverter {
    private ColorStringConverter() {
    }

    /**
     * %08X prints the int as unsigned and zero-padded, so 0xFF00FF00 becomes "#FF00FF00" and
     * 0x00000010 becomes "#00000010".
     */
    public static String colorToString(final int colorInt) {
        return String.format("#%08X", colorInt);
    }

    @SuppressWarnings("WeakerAccess")
    public static int colorFromString(@NonNull final String colorString) {
        return Color.parseColor(colorString);
    }
}
