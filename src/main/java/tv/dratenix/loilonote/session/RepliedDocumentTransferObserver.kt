/*
 * Transfer observer that drops every progress update it is given.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

object RepliedDocumentTransferObserver : (Transfer<Progress>) -> Unit {

  override fun invoke(it: Transfer<Progress>) {
    // Transfer progress is ignored.
  }
}
