/*
 * Creates a fresh MutableInkObjectDataSet and attaches the decoded base page's width, height and
 * trimmed contents as its base. It then merges in the layer data set, reached through
 * DeferMergeLayers, ResolveLayerThumbnail and their ThumbnailLayerStep owner.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.SuccessParams
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.ink.MutableInkObjectDataSet

internal class MergeLayerDataSet(
    private val owner: DeferMergeLayers,
    private val params: SuccessParams<InkObjectDataSet>
) : () -> MutableInkObjectDataSet {
    override fun invoke(): MutableInkObjectDataSet {
        val inkDataSet = MutableInkObjectDataSet()
        inkDataSet.attachBase(params.value.width, params.value.height, params.value.trimContents())
        inkDataSet.merge(owner.owner.owner.layerDataSet)
        return inkDataSet
    }
}
