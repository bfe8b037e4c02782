/*
 * Declares one method that yields a UILayer for the same context type.
 */
package tv.dratenix.rendering.layers;

public interface UILayerHolder<TRenderContext extends RenderContext> {
	UILayer<TRenderContext> detachAsUILayer();
}
