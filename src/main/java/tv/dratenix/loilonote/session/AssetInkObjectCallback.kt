package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

/**
 * Passes progress of the asset ink load straight to the caller of the full data set.
 */
internal class AssetInkObjectCallback(val outer: PromiseGetInkObjectFullDataSet) : (Transfer<Progress>) -> Unit {
  override fun invoke(p: Transfer<Progress>) {
    // The transfer reaches the caller as it came, with no scaling or composing here.
    outer.onProgress(p)
  }
}
