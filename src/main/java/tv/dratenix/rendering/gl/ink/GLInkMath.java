/*
 * Ink geometry helpers; the static block prepares the native context before the native index-count
 * method can be called.
 */
package tv.dratenix.rendering.gl.ink;

import tv.dratenix.rendering.NativeContext;

public final class GLInkMath {
    static {
        NativeContext.prepare();
    }

    private GLInkMath() {
    }

    public static int calcMaxIndices(int numSegments) {
        return nativeCalcMaxIndices(numSegments);
    }

    public static float getConicArcSize(final float strokeWidth, final float scale) {
        // For width 10 at scale 2, max(1, 9.448819) / 2 gives about 4.72; the 0.001 floor keeps
        // the result positive for very large scales.
        return Math.max(
            0.001f,
            Math.max(1.0f, strokeWidth * 0.9448819f) / scale);
    }

    private static native int nativeCalcMaxIndices(int numSegments);
}
