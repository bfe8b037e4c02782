/*
 * Handles a failed shared-entry lookup by deferring ContinueOnFailure, so that entry is left out
 * and the timeline walk moves on.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.kotlin.defer

internal object ShareEntryFailCallback : FailCallback<ForEachOp> {

    override fun run(params: FailParams<ForEachOp>): Deferred<ForEachOp> {
        return defer(ContinueOnFailure)
    }

}
