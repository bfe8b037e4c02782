/*
 * Creates a new stroke tracker for an ink tool. Eraser, pencil and highlighter get
 * GLCWInkStrokeTracker; pen and brush get GLVWInkStrokeTracker; any other tool yields null.
 */
package tv.dratenix.rendering.gl.ink;

import tv.dratenix.rendering.ink.InkTool;
import tv.dratenix.utils.ScaleTranslation;

public class GLInkStrokeTrackers {

    /**
     * Minimum width that the eraser uses in place of the caller's minimum.
     */
    private static final float ERASER_INK_WIDTH = 30;
    private GLInkStrokeTrackers() {
    }

    public static GLInkStrokeTracker createStrokeTracker(InkTool tool, int maskId, float minInkWidth, float maxInkWidth, ScaleTranslation transform, float density) {
        switch (tool) {
            case ERASER:
                // The eraser always uses mask id 0 and ERASER_INK_WIDTH as its minimum, whatever
                // maskId and minInkWidth are passed.
                return new GLCWInkStrokeTracker(tool, 0, ERASER_INK_WIDTH, maxInkWidth, transform, density);
            case PENCIL:
                return new GLCWInkStrokeTracker(tool, maskId, minInkWidth, maxInkWidth, transform, density);
            case HIGHLIGHTER:
                return new GLCWInkStrokeTracker(tool, maskId, minInkWidth, maxInkWidth, transform, density);
            case PEN:
                return new GLVWInkStrokeTracker(tool, maskId, minInkWidth, maxInkWidth, transform, density);
            case BRUSH:
                return new GLVWInkStrokeTracker(tool, maskId, minInkWidth, maxInkWidth, transform, density);
            default:
                return null;
        }
    }
}
