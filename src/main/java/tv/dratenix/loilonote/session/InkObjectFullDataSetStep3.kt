package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.utils.ProgressComposer
import tv.dratenix.utils.SimpleProgress

/**
 * Second stage after a layer snapshot was loaded straight from PromiseGetInkObjectFullDataSet:
 * the layer alone is the result, or the gadget's asset ink is loaded as its base.
 */
internal class InkObjectFullDataSetStep3(
        val outer: PromiseGetInkObjectFullDataSet,
        val progressComposer: ProgressComposer
) : SuccessCallback<Any?, Any?> {
  override fun run(params: SuccessParams<Any?>): Deferred<*> {
    // Moves the composer to its next share before any asset progress is forwarded.
    this.progressComposer.next(2)
    // The earlier stage gives an InkObjectDataSet or null; any other value would throw here.
    val value = params.value as InkObjectDataSet?
    val gadget = outer.gadget
    return when {
      // No layer data: load the ink of the gadget's asset instead
      value == null -> outer.core.promiseGetAssetInkObjectDataSet(outer.contentWidth, outer.contentHeight, gadget,
              ProgressTransferForwarder(this)).get(params)
      // Without a base to merge, the layer is the result and stage two is finished at once.
      value.isIgnoreBase || gadget == null || gadget.asset == null -> {
        // No asset is loaded on this path, so FINISH is composed to close stage two.
        val progress = this.progressComposer.compose(SimpleProgress.FINISH)
        // Compose may return null; then no progress event is sent.
        if (progress != null) {
          outer.onProgress(Transfer(params, progress))
        }
        deferSuccess(value)
      }
      // Use the asset's ink as the base and merge the layer on top of it
      else -> outer.core.promiseGetAssetFile(gadget.asset!!, ProgressTransferForwarder(this))
              .succeeded(AssetFileUnzipCallback).succeeded(LayerDataSetMergeCallback(value)).get(params)
    }
  }
}
