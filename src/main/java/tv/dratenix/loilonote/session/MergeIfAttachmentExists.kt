/*
 * Builds a new mutable ink data set whose base comes from the previous promise step's ink (its
 * width, height and trimmed contents), then merges the layer data set given at construction into
 * it.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.ink.MutableInkObjectDataSet

internal class MergeIfAttachmentExists(private val layerDataSet: InkObjectDataSet): SuccessCallback<InkObjectDataSet, MutableInkObjectDataSet> {
    override fun run(params: SuccessParams<InkObjectDataSet>): Deferred<MutableInkObjectDataSet> {
        return defer {
            MutableInkObjectDataSet().apply {
                attachBase(
                        (params.value as InkObjectDataSet).width,
                        (params.value as InkObjectDataSet).height,
                        (params.value as InkObjectDataSet).trimContents())
                // The merge runs only after attachBase, so the layer is applied to an already set
                // base.
                merge(layerDataSet)
            }
        }
    }
}
