/*
 * Adapts a clip and a DrawnDataProvider to GLFastInkLayer.Source: the content dimensions come from
 * the clip and the canvas dimensions from the provider.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.loilonote.session.DrawnDataProvider
import tv.dratenix.rendering.gl.layers.GLFastInkLayer
import tv.dratenix.rendering.ink.InkObjectDataSet

internal class DrawnLayerSource(
        val action: DrawnLayerAppendAction,
        val provider: DrawnDataProvider
) : GLFastInkLayer.Source {
    override fun getContentWidth(): Float {
        return this.action.callback.clip.contentWidth
    }

    override fun getContentHeight(): Float {
        return this.action.callback.clip.contentHeight
    }

    override fun getCanvasWidth(): Float {
        return this.provider.width
    }

    override fun getCanvasHeight(): Float {
        return this.provider.height
    }

    override fun store(dataSet: InkObjectDataSet) {
        // Clips without a document page tag store the ink data set directly through storeDrawn.
        // Tagged clips instead ask the provider to update its thumbnail, submitted on the clip's
        // drawnAccessor, and DrawnLayerStoreCallback receives the finish.
        if (this.action.callback.clip.documentPageTag == null) {
            this.action.callback.clip.storeDrawn(this.action.callback.context, dataSet)
        } else {
            this
                    .provider
                    .promiseUpdateThumbnail()
                    .finish(DrawnLayerStoreCallback<Unit>(this))
                    .submitOn(this.action.callback.clip.drawnAccessor)
        }
    }
}
