/*
 * Wraps a single layer in a composite UI layer; detaching it before the composer closes keeps
 * close from recycling the returned layer.
 */
package tv.dratenix.rendering.layers;

import android.support.annotation.NonNull;

public final class Layers {
    private Layers() {}

    @NonNull
    public static <TRenderContext extends RenderContext>
    UILayer<TRenderContext> asUILayer(@NonNull Layer<TRenderContext> layer) {
        try (final LayerComposer composer = new LayerComposer<>()) {
            //noinspection unchecked
            return (UILayer<TRenderContext>)composer.appendLayer(layer).detachAsUILayer();
        }
    }
}
