package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.LayerComposer

/**
 * Success callback that defers image layer creation until the bitmap is resolved.
 */
internal class InstantImageAppendCallback(
        val clip: BaseClip,
        val composer: LayerComposer<CanvasProxy>
) : SuccessCallback<Any?, Any?> {
    override fun run(params: SuccessParams<Any?>): Deferred<*> {
        return defer(InstantImageAppendAction(this, params))
    }
}
