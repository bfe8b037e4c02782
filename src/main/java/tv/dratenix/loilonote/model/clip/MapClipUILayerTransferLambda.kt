/*
 * Feeds each transfer update into the owner's progress composer and reports the combined progress,
 * skipping updates for which compose returns null.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

internal class MapClipUILayerTransferLambda(
        private val owner: MapClipUILayerInnerLambda
) : (Transfer<Progress>) -> Unit {
    override fun invoke(it: Transfer<Progress>) {
        owner.progressComposer.compose(it.data)?.also { progress ->
            owner.owner.reporter.report(Transfer(it, progress))
        }
    }
}
