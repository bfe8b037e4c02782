/*
 * Forwards each progress report to the owning OpenIncompatibleNoteSuccessCallback. Each Progress
 * is wrapped in a Transfer together with the captured success params, which are cast to
 * TaggedCancelState.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.Transfer

internal class OpenIncompatibleNoteProgressLambda(
    private val owner: OpenIncompatibleNoteSuccessCallback,
    private val params: SuccessParams<Unit>
) : (Progress) -> Unit {
    override fun invoke(p: Progress) {
        owner.onProgress(Transfer(params as TaggedCancelState, p))
    }
}
