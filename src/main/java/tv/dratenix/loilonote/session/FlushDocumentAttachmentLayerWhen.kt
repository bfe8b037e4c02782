/*
 * Completes a when-step immediately with Unit, doing no work whatever parameters it receives.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess

internal object FlushDocumentAttachmentLayerWhen : (WhenParams) -> tv.dratenix.promise.Deferred<Unit> {
    override fun invoke(it: WhenParams): tv.dratenix.promise.Deferred<Unit> {
        return deferSuccess(Unit)
    }
}
