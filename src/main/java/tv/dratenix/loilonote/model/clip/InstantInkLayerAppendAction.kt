/*
 * Appends an InstantInkLayer sized to the clip's content width and height and holding the when
 * step's overwriteDrawnDataSet. It returns what appendLayer returns as the composer for the next
 * step.
 */
package tv.dratenix.loilonote.model.clip


import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.InstantInkLayer
import tv.dratenix.rendering.layers.LayerComposer

internal class InstantInkLayerAppendAction(
        private val parent: InstantInkLayerWhen
    ) : Function0<LayerComposer<CanvasProxy>> {
        override fun invoke(): LayerComposer<CanvasProxy> {
            return this.parent.composer.appendLayer(
                    InstantInkLayer(
                            this.parent.clip.contentWidth,
                            this.parent.clip.contentHeight,
                            this.parent.overwriteDrawnDataSet
                    )
            )
        }
    }
