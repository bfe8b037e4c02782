/*
 * Success callback that takes the composer from the previous promise step and appends a text layer
 * with the clip's text gadget on a translucent background, sized by TextGadget from the content
 * size.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.rendering.layers.TextLayer

internal class ThumbnailTextLayerCallback (private val clip: WebClip) : SuccessCallback<LayerComposer<CanvasProxy>, LayerComposer<CanvasProxy>> {
    override fun run(it: SuccessParams<LayerComposer<CanvasProxy>>): Deferred<LayerComposer<CanvasProxy>> = defer {
        it.value.appendLayer(TextLayer(TextGadget.getCanvasSize(clip.content.size), clip.gadgets.text,
            TextGadget.TRANSLUCENT_BACKGROUND_COLOR))
    }
}
