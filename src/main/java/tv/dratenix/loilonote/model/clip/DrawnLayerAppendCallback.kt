package tv.dratenix.loilonote.model.clip

import android.content.Context

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.LayerComposer

/**
 * Success callback that holds the clip, context, controller and composer needed to build the drawn
 * layer later.
 */
internal class DrawnLayerAppendCallback(
        val clip: BaseClip,
        val context: Context,
        val controller: DrawController,
        val composer: LayerComposer<*>
) : SuccessCallback<Any?, Any?> {
    override fun run(params: SuccessParams<Any?>): Deferred<*> {
        // Building the layer is deferred rather than done inline inside the success callback.
        return defer(DrawnLayerAppendAction(this, params))
    }
}
