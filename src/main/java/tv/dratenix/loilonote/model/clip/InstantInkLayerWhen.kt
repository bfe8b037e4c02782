/*
 * When step that ignores its parameters and defers InstantInkLayerAppendAction. That action reads
 * the clip, the composer and the non-null overwriteDrawnDataSet back from this object to append
 * the ink layer.
 */
package tv.dratenix.loilonote.model.clip


import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.LayerComposer

internal class InstantInkLayerWhen(
            val clip: BaseClip<*>,
            val composer: LayerComposer<CanvasProxy>,
            val overwriteDrawnDataSet: InkObjectDataSet
    ) : Function1<WhenParams, Deferred<LayerComposer<CanvasProxy>>> {
        override fun invoke(whenParams: WhenParams): Deferred<LayerComposer<CanvasProxy>> {
            return defer(InstantInkLayerAppendAction(this))
        }
    }
