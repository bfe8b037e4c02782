/*
 * Has the same behavior as ProgressTransferForwarder: it composes incoming progress and, when the
 * result is non-null, reports it with the original transfer's cancel tag.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.Progress
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.Transfer

internal class ProgressTransferForwarderCopy(private val owner: AssetLayerBlock) : (Transfer<Progress>) -> Unit {
    override fun invoke(transfer: Transfer<Progress>) {
        owner.progressComposer.compose(transfer.data)?.let {
            owner.owner.reporter.report(@Suppress("UNCHECKED_CAST")(Transfer(transfer as TaggedCancelState, it)))
        }
    }
}
