/*
 * Builds, as a deferred success step, a new ink data set from the resolved base data set and the
 * layer data set given at construction.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.ink.MutableInkObjectDataSet

internal class InkFullDataSetAttachCallback(
        private val layerDataSet: InkObjectDataSet
) : SuccessCallback<Any?, Any?> {
    override fun run(params: SuccessParams<Any?>) = defer {
        // attach the trimmed base contents, then merge the layer data on top
        MutableInkObjectDataSet().also {
            // The resolved value must be an InkObjectDataSet; it is cast three times, once each
            // for its width, its height and its trimmed contents.
            it.attachBase(
                    (params.value as InkObjectDataSet).width,
                    (params.value as InkObjectDataSet).height,
                    (params.value as InkObjectDataSet).trimContents()
            )
            it.merge(layerDataSet)
        }
    }
}
