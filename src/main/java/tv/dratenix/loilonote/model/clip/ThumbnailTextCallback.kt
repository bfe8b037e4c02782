/*
 * Success step that takes a finished layer composer and appends a text layer showing the clip's
 * text gadget over a translucent background.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.rendering.layers.TextLayer

internal class ThumbnailTextCallback(private val clip: MapClip): SuccessCallback<LayerComposer<CanvasProxy>, LayerComposer<CanvasProxy>> {
    override fun run(result: SuccessParams<LayerComposer<CanvasProxy>>): Deferred<LayerComposer<CanvasProxy>> = defer {
        val layerComposer = result.value
        // The text layer is sized by TextGadget.getCanvasSize from the content size, not by the
        // raw content size.
        val thumbnailCardSize = TextGadget.getCanvasSize(clip.content.size)
        val textLayer = TextLayer(thumbnailCardSize, clip.gadgets.text, TextGadget.TRANSLUCENT_BACKGROUND_COLOR)
        layerComposer.appendLayer(textLayer)
    }
}
