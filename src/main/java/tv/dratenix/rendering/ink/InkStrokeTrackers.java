/*
 * Maps each InkTool to a live stroke tracker. Eraser, pencil and highlighter get constant-width
 * trackers; pen and brush get variable-width ones that also take pressure. EMPTY is one shared
 * tracker that refuses points, draws nothing and detaches to null, and it is what the default
 * branch returns.
 */
package tv.dratenix.rendering.ink;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.ColorInt;

import java.util.UUID;

import tv.dratenix.utils.ScaleTranslation;

public final class InkStrokeTrackers {

    public static final InkStrokeTracker EMPTY = new NoInkStrokeTracker();

    /**
     * Every eraser stroke gets this width, and the caller's initialWidth is ignored.
     */
    private static final float ERASER_INK_WIDTH = 30;

    private InkStrokeTrackers() { }

    public static InkStrokeTracker createStrokeTracker(InkTool tool, @ColorInt int color,
                                                       float initialWidth,
                                                       float zPos, ScaleTranslation scaleTranslation,
                                                       float pressure) {
        switch (tool) {
            // The eraser also ignores the passed color and uses transparent, matching what
            // InkStroke paints for an eraser.
            case ERASER:
                return new CWInkStrokeTracker(tool, Color.TRANSPARENT, ERASER_INK_WIDTH,
                        zPos, scaleTranslation);
            case PENCIL:
                return new CWInkStrokeTracker(tool, color, initialWidth,
                        zPos, scaleTranslation);
            case HIGHLIGHTER:
                return new CWInkStrokeTracker(tool, color, initialWidth,
                        zPos, scaleTranslation);
            // Only pen and brush receive the pressure value.
            case PEN:
                return new VWInkStrokeTracker(tool, color, initialWidth,
                        zPos, scaleTranslation, pressure);
            case BRUSH:
                return new VWInkStrokeTracker(tool, color, initialWidth,
                        zPos, scaleTranslation, pressure);
            // Reached only for a tool outside these five cases. A null tool throws
            // NullPointerException at the switch instead.
            default:
                return EMPTY;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // NoInkStrokeTracker
    // ---------------------------------------------------------------------------------------------

    private static final class NoInkStrokeTracker implements InkStrokeTracker {
        /**
         * Built once, so getId returns the same string on every call.
         */
        private static final String EMPTY_ID = new UUID(0, 0).toString();

        @Override
        public boolean tryPush(StrokePoint point) {
            // Refuses every point, so pushing into EMPTY never grows a stroke.
            return false;
        }

        @Override
        public boolean isUncacheable() { return false; }

        @Override
        public int drawTo(Canvas canvas, int startIndex) {
            return startIndex;
        }

        @Override
        public int appendUncacheableTo(Path path, Paint paint, int startIndex) {
            return 0;
        }

        @Override
        public String getId() {
            return EMPTY_ID;
        }

        @Override
        public InkStroke detach() {
            return null;
        }
    }
}
