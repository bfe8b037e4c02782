/*
 * Joins Layer and TouchListener under one render-context type parameter.
 */
package tv.dratenix.rendering.layers;

public interface UILayer<TRenderContext extends RenderContext> extends Layer<TRenderContext>, TouchListener {
}
