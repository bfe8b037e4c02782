package tv.dratenix.rendering.layers;

import android.graphics.RectF;

import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

/**
 * Static helpers for sizing ink strokes and for building the scale-and-translate transforms
 * between ink, layer, content and canvas coordinates.
 */
public class InkUtils {
    public static final float DEFAULT_STROKE_INTERPOLATION_UNIT = 0.1f;
    public static final float STROKE_INTERPOLATION_MAX_THRESHOLD = 4.0f;

    /**
     * Reference edge length for ink width; a 1536x2048 client gives a scale of 1536 / 768 = 2.0.
     */
    private static final float BASE_LENGTH = 768.0f;

    /**
     * Uses the shorter client edge, so rotating the client between portrait and landscape keeps
     * the same stroke width.
     */
    public static float getInkWidthScale(float clientWidth, float clientHeight) {
        return Math.min(clientWidth, clientHeight) / BASE_LENGTH;
    }

    /**
     * Returns how many extra points to insert in the middle segment (x1,y1)-(x2,y2), given its
     * neighbours. Returns 0 when that segment is no longer than unit or when the sharper of the
     * two joints bends 5 degrees or less.
     */
    public static int countStrokeSegmentInterpolation(
            float x0, float y0,
            float x1, float y1,
            float x2, float y2,
            float x3, float y3,
            float unit
    ) {
        float l0x = x1 - x0;
        float l0y = y1 - y0;
        float l0 = Math2D.vectorLength(l0x, l0y);
        float l1x = x2 - x1;
        float l1y = y2 - y1;
        float l1 = Math2D.vectorLength(l1x, l1y);
        // Short middle segments never get interpolated, whatever the angles are.
        if (l1 <= unit) {
            return 0;
        }
        float l2x = x3 - x2;
        float l2y = y3 - y2;
        float l2 = Math2D.vectorLength(l2x, l2y);
        // Angle between adjacent segments, folded into the range [0, 45] degrees.
        double a0 = l0 > 0.0f && l1 > 0.0f
                ? 45.0 - Math.abs(90.0 - Math.abs(Math.acos(Math2D.vectorDot(l0x, l0y, l1x, l1y) / (l0 * l1))
                        * 180.0 / Math.PI - 90.0) - 45.0)
                : 0.0;
        // A zero-length neighbouring segment has no direction, so its angle counts as 0 instead of
        // dividing by zero in acos.
        double a1 = l1 > 0.0f && l2 > 0.0f
                ? 45.0 - Math.abs(90.0 - Math.abs(Math.acos(Math2D.vectorDot(l1x, l1y, l2x, l2y) / (l2 * l1))
                        * 180.0 / Math.PI - 90.0) - 45.0)
                : 0.0;
        // The sharper of the two joints decides the count.
        double m = Math.max(a0, a1);
        if (m <= 5.0) {
            return 0;
        }
        // The count scales with the angle over 5 to 45 degrees and with segment length; for l1 =
        // 2, unit = 0.1 and m = 25 the result is (int)(20 * 0.5) = 10.
        return (int)(l1 / unit * Math.min(1.0, (m - 5.0) / 40.0));
    }

    /**
     * Returns transform matrix that transforms source ink coordinates to canvas.
     * @param layerWidth The width of layer contents.
     * @param layerHeight The height of layer contents.
     * @param srcWidth The width of source ink.
     * @param srcHeight The height of source ink.
     * @param clientWidth The width of the client area.
     * @param clientHeight The height of the client area.
     * @return transform matrix.
     */
    public static ScaleTranslation layerToCanvas(
            float layerWidth,
            float layerHeight,
            float srcWidth,
            float srcHeight,
            float clientWidth,
            float clientHeight
    ) {
        // The fitted rect of the source ink inside the layer; inverting it stretches the source to
        // fill the full layer.
        final RectF internalRect = Math2D.uniformRect(
                layerWidth,
                layerHeight,
                srcWidth,
                srcHeight
        );
        final float scaleX = layerWidth / internalRect.width();
        final float scaleY = layerHeight / internalRect.height();
        final float translateX = -internalRect.left * scaleX;
        final float translateY = -internalRect.top * scaleY;
        final RectF clientRect = Math2D.uniformRect(
                layerWidth,
                layerHeight,
                clientWidth,
                clientHeight
        );
        // The first four values map ink into layer space, and the last four map layer space into
        // the fitted client rect.
        return new ScaleTranslation(
                scaleX,
                scaleY,
                translateX,
                translateY,
                clientRect.width() / layerWidth,
                clientRect.height() / layerHeight,
                clientRect.left,
                clientRect.top
        );
    }

    /**
     * Returns transform matrix that transforms source canvas coordinates to canvas.
     * @param destWidth The width of ink destination.
     * @param destHeight The height of ink destination.
     * @param srcWidth The width of source ink.
     * @param srcHeight The height of source ink.
     * @param clientWidth The width of the client area.
     * @param clientHeight The height of the client area.
     * @return Transform matrix.
     */
    public static ScaleTranslation canvasToLayer(
            float destWidth,
            float destHeight,
            float srcWidth,
            float srcHeight,
            float clientWidth,
            float clientHeight
    ) {
        // The fitted rect of the destination inside the client gives the outer layer-to-canvas
        // step.
        final RectF clientRect = Math2D.uniformRect(
                destWidth,
                destHeight,
                clientWidth,
                clientHeight
        );
        final float scaleX = clientRect.width() / destWidth;
        final float scaleY = clientRect.height() / destHeight;
        final float translateX = clientRect.left;
        final float translateY = clientRect.top;
        final RectF internalRect = Math2D.uniformRect(
                destWidth,
                destHeight,
                srcWidth,
                srcHeight
        );
        final float internalScaleX = destWidth / internalRect.width();
        final float internalScaleY = destHeight / internalRect.height();
        // The inner ink-to-destination step comes first, then the destination-to-client step built
        // above.
        return new ScaleTranslation(
                internalScaleX,
                internalScaleY,
                -internalRect.left * internalScaleX,
                -internalRect.top * internalScaleY,
                scaleX,
                scaleY,
                translateX,
                translateY
        );
    }

    /**
     * Returns transform matrix that transforms source ink coordinates to canvas.
     * @param srcWidth The width of source ink.
     * @param srcHeight The height of source ink.
     * @param clientWidth The width of the client area.
     * @param clientHeight The height of the client area.
     * @return transform matrix.
     */
    public static ScaleTranslation contentToCanvas(
            float srcWidth,
            float srcHeight,
            float clientWidth,
            float clientHeight
    ) {
        final RectF clientRect = Math2D.uniformRect(
                srcWidth,
                srcHeight,
                clientWidth,
                clientHeight
        );
        return new ScaleTranslation(
                clientRect.width() / srcWidth,
                clientRect.height() / srcHeight,
                clientRect.left,
                clientRect.top
        );
    }

    /**
     * Returns transform matrix that transforms canvas coordinates to content coordinates.
     * @param destWidth The width of ink destination.
     * @param destHeight The height of ink destination.
     * @param clientWidth The width of the client area.
     * @param clientHeight The height of the client area.
     * @return transform matrix.
     */
    public static ScaleTranslation canvasToContent(
            float destWidth,
            float destHeight,
            float clientWidth,
            float clientHeight
    ) {
        // This is the inverse of contentToCanvas; the client offset is scaled back into content
        // units before being negated.
        final RectF clientRect = Math2D.uniformRect(
                destWidth,
                destHeight,
                clientWidth,
                clientHeight
        );
        final float scaleX = destWidth / clientRect.width();
        final float scaleY = destHeight / clientRect.height();
        final float translateX = -clientRect.left * scaleX;
        final float translateY = -clientRect.top * scaleY;
        return new ScaleTranslation(scaleX, scaleY, translateX, translateY);
    }
}
