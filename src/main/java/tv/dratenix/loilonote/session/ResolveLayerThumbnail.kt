/*
 * Supplies the ink data set that a layer thumbnail is drawn from. When the layer ignores its base,
 * or the page clip has no drawn asset, the layer data set is returned unchanged. Otherwise the
 * asset file is fetched, unzipped and merged with the layer data.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.rendering.ink.InkObjectDataSet

internal class ResolveLayerThumbnail(
    val owner: ThumbnailLayerStep,
    private val pageClip: Clip
) : (WhenParams) -> Deferred<InkObjectDataSet> {
    override fun invoke(it: WhenParams): Deferred<InkObjectDataSet> = when {
        owner.layerDataSet.isIgnoreBase -> deferSuccess(owner.layerDataSet)

        else -> {
            val assetTag = pageClip.gadgets.drawn?.asset
            when {
                assetTag == null -> deferSuccess(owner.layerDataSet)

                else -> owner.owner.core.promiseGetAssetFile(assetTag, IgnoreNestedTransfer)
                    .succeeded(DeferUnzipSuccess)
                    .succeeded(DeferMergeLayers(this))
                    .get(it)
            }
        }
    }
}
