/*
 * Second stage of the full ink load. It decides what to build from the downloaded layer. With no
 * layer, it loads the asset's ink. If the layer ignores its base, or there is no gadget or asset,
 * the layer is returned as it is. Otherwise it downloads and unzips the asset file and merges the
 * layer over it. Every branch sends progress through the composer shared with stage one.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.utils.ProgressComposer
import tv.dratenix.utils.SimpleProgress

internal class InkObjectFullDataSetStep2(
        val outer: InkObjectFullDataSetStep1,
        val progressComposer: ProgressComposer
) : SuccessCallback<Any?, Any?> {
  override fun run(params: SuccessParams<Any?>): Deferred<*> {
    // Moves the shared composer to stage two, so progress from here on is counted after the layer
    // download.
    this.progressComposer.next(2)

    // A null value means stage one produced no layer data set.
    val value = params.value as InkObjectDataSet?
    return when (value) {
      // No layer data: load the ink of the gadget's asset instead
      null -> outer.outer.core.promiseGetAssetInkObjectDataSet(outer.outer.contentWidth, outer.outer.contentHeight, outer.outer.gadget) { p: Transfer<Progress> ->
        val progress = progressComposer.compose(p.data)
        if (progress != null) {
          outer.outer.onProgress(Transfer(p, progress))
        }
      }.get(params)
      else -> when {
        // The three branches below finish the same way: they report stage two as finished and pass
        // the layer through unchanged. compose may return null, and in that case nothing is
        // reported.
        value.isIgnoreBase -> {
          val progress = this.progressComposer.compose(SimpleProgress.FINISH)
          if (progress != null) {
            outer.outer.onProgress(Transfer(params, progress))
          }
          deferSuccess(value)
        }
        outer.outer.gadget == null -> {
          val progress = this.progressComposer.compose(SimpleProgress.FINISH)
          if (progress != null) {
            outer.outer.onProgress(Transfer(params, progress))
          }
          deferSuccess(value)
        }
        outer.outer.gadget.asset == null -> {
          val progress = this.progressComposer.compose(SimpleProgress.FINISH)
          if (progress != null) {
            outer.outer.onProgress(Transfer(params, progress))
          }
          deferSuccess(value)
        }
        else -> {
          // Use the asset's ink as the base and merge the layer on top of it
          outer.outer.core.promiseGetAssetFile(outer.outer.gadget.asset!!) { p: Transfer<Progress> ->
            val progress = progressComposer.compose(p.data)
            if (progress != null) {
              outer.outer.onProgress(Transfer(p, progress))
            }
          }.succeeded(AssetFileUnzipCallback).succeeded(LayerDataSetMergeCallback(value)).get(params)
        }
      }
    }
  }
}
