/*
 * Forwards download progress through a step's progress composer to its onProgress handler. It
 * skips any update for which compose returns null.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

internal class ProgressTransferForwarder(val outer: InkObjectFullDataSetStep3) : (Transfer<Progress>) -> Unit {
  override fun invoke(p: Transfer<Progress>) {
    val progress = outer.progressComposer.compose(p.data)
    if (progress != null) {
      outer.outer.onProgress(Transfer(p, progress))
    }
  }
}
