/*
 * Transfer callback for annotation ink data loading that ignores each transfer.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

internal object GetAnnotationInkDataSetTransferIgnorer : (Transfer<Progress>) -> Unit {
    override fun invoke(it: Transfer<Progress>) {}
}
