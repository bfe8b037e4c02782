/*
 * Does the same as MapClipUILayerTransferLambda: it combines each update through the shared
 * composer and reports the result, skipping updates for which compose returns null.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

internal class MapClipUILayerTransferLambda2(
        private val owner: MapClipUILayerInnerLambda
) : (Transfer<Progress>) -> Unit {
    override fun invoke(it: Transfer<Progress>) {
        owner.progressComposer.compose(it.data)?.also { progress ->
            owner.owner.reporter.report(Transfer(it, progress))
        }
    }
}
