/*
 * Contract for an ink object that draws into a GLInkRenderTarget or a GLSingleInkRenderTarget from
 * a partialFrom offset, returning an int. It also draws pending frames through a sprite, packs
 * into InkObjectData, and can be shared, re-identified and closed.
 */
package tv.dratenix.rendering.gl.ink;

import java.io.Closeable;

import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.ink.InkObjectData;
import tv.dratenix.rendering.ink.InkTool;
import tv.dratenix.utils.ScaleTranslation;

public interface GLInkObject extends Closeable {
    String getId();
    InkTool getTool();

    int drawTo(GLInkRenderTarget target, ScaleTranslation screenTransform, int partialFrom);
    int drawTo(GLSingleInkRenderTarget target, ScaleTranslation screenTransform, int partialFrom);
    void drawPendings(GLSprite sprite, ScaleTranslation canvasTransform, int durationFrames, float x1, float y1, float x2, float y2, float size);

    InkObjectData pack();
    GLInkObject share();

    void reId();

    /**
     * Redeclared without a throws clause, so callers need not handle the IOException that
     * Closeable.close allows.
     */
    @Override
    void close();
}
