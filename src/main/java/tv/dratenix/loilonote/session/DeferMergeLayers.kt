/*
 * Success step that takes the decoded base page ink data set and defers a MergeLayerDataSet job,
 * which combines it with the owning layer's data set.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.ink.InkObjectDataSet

internal class DeferMergeLayers(val owner: ResolveLayerThumbnail) : SuccessCallback<InkObjectDataSet, InkObjectDataSet> {
    override fun run(params: SuccessParams<InkObjectDataSet>): Deferred<InkObjectDataSet> = defer(MergeLayerDataSet(this, params))
}
