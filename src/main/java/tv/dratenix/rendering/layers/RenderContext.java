/*
 * Abstracts a render target: its width and height, a scale-and-translate transform, a clip
 * rectangle, saved states identified by int, and content padding.
 */
package tv.dratenix.rendering.layers;

import android.graphics.Rect;

public interface RenderContext {
        int getWidth();
        int getHeight();
        void transform(float scaleX, float scaleY, float translateX, float translateY);
        void setClipRect(float x, float y, float width, float height);
        void restoreState(int id);
        int saveState();
        void clearClipRect();
        void resetTransform();
        boolean isCropToContentPadding();
        Rect getContentPadding();
        void trim();
}
