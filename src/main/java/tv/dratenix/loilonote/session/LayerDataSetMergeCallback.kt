/*
 * Builds the final ink data set. The asset's ink becomes the base and the layer is merged over it.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.ink.MutableInkObjectDataSet

internal class LayerDataSetMergeCallback(
        val layerDataSet: InkObjectDataSet
) : SuccessCallback<Any?, Any?> {
  override fun run(params: SuccessParams<Any?>): Deferred<*> = defer {
    val set = MutableInkObjectDataSet()
    // The base takes its width, height and trimmed contents from the unzipped asset data set,
    // which the previous step passed as the value.
    set.attachBase((params.value as InkObjectDataSet).width, (params.value as InkObjectDataSet).height, (params.value as InkObjectDataSet).trimContents())
    // The merge runs after attachBase, so the layer's objects sit on top of the base.
    set.merge(layerDataSet)
    set
  }
}
