/*
 * Hands off a built layer, as LayerComposer does by detaching its composite.
 */
package tv.dratenix.rendering.layers;

import android.support.annotation.NonNull;

public interface LayerHolder<TRenderContext extends RenderContext> {
    @NonNull
    Layer<TRenderContext> detachAsLayer();
}
