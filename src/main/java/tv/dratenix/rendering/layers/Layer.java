package tv.dratenix.rendering.layers;

import android.os.Bundle;

import java.io.IOException;

import tv.dratenix.utils.ScaleTranslation;

/**
 * Defines renderable rendering layer.
 */
public interface Layer<TRenderContext extends RenderContext> {
    /**
     * Requests recycle for this layer.
     */
    void recycle();

    /**
     * Returns whether prerequisites to rendering have been resolved.
     * @return {@code true} if ready for rendering.
     */
    boolean isReadied();

    /**
     * Requests invalidation for dynamic readiness state.
     */
    void invalidate();

    /**
     * Requests reset for this layer.
     * @param frameTime Reference time of this frame.
     * @param renderContext Rendering context to reference.
     */
    void reset(final long frameTime, final TRenderContext renderContext);

    /**
     * Opens frame, then returns whether new frame is now exist.
     * @param frameTime Reference time of this frame.
     * @param renderContext Rendering context to reference.
     * @param playMode Frame mode flag passed through to the layer.
     * @return {@code true} if new frame is now exist and requires repaint.
     */
    boolean nextFrame(final long frameTime, final TRenderContext renderContext, boolean playMode);

    /**
     * Requests preparing frame for this layer and returns whether modifications are completed.
     * @param frameTime Reference time of this frame.
     * @param renderContext Rendering context to reference.
     * @param viewportTranslation Viewport transform to reference.
     * @return {@code true} if no more modification is required to draw this frame.
     */
    boolean prepareFrame(
            final long frameTime,
            final TRenderContext renderContext,
            final ScaleTranslation viewportTranslation);

    /**
     * Requests drawing frame to canvas and returns whether drawing completed.
     * @param frameTime Reference time of this frame.
     * @param renderContext Rendering context to reference.
     * @param viewportTranslation Viewport transform to reference.
     * @return {@code true} if no more drawing is required.
     */
    boolean drawFrame(
            final long frameTime,
            final TRenderContext renderContext,
            final ScaleTranslation viewportTranslation);

    /**
     * Closes frame after rendering.
     */
    void endFrame();

    /**
     * Requests saving state to bundle.
     * @param bundle Bundle for storing temporary data.
     * @throws IOException if saving the state fails.
     */
    void saveStateTo(final Bundle bundle) throws IOException;

    /**
     * Requests restoring state from bundle.
     * @param bundle Bundle for temporary data.
     * @throws IOException if restoring the state fails.
     */
    void restoreStateFrom(final Bundle bundle) throws IOException;
}
