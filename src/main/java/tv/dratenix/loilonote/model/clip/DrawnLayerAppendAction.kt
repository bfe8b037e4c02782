package tv.dratenix.loilonote.model.clip

import kotlin.jvm.functions.Function0

import tv.dratenix.loilonote.session.DrawnDataProvider
import tv.dratenix.promise.SuccessParams
import tv.dratenix.rendering.gl.layers.GLFastInkLayer

/**
 * Runs deferred once the drawn data provider resolves; the success value must be a
 * DrawnDataProvider or the cast throws.
 */
internal class DrawnLayerAppendAction(
        val callback: DrawnLayerAppendCallback,
        val params: SuccessParams<Any?>
) : Function0<Unit> {
    override fun invoke() {
        val target = this.params.value as DrawnDataProvider
        // The same provider is passed both inside the source and as the layer's data, so canvas
        // size and strokes share one object.
        val drawnLayer = GLFastInkLayer(
                this.callback.context,
                DrawnLayerSource(this, target),
                target,
                this.callback.controller,
                "drawn"
        )

        this.callback.composer.appendUILayer(drawnLayer)
    }
}
