/*
 * Ignores its WhenParams and defers a local task that calls the sink's unsafeResetState, reaching
 * the sink through the enclosing ResetStateAction.
 */
package tv.dratenix.loilonote.session

import kotlin.Unit
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer

class ResetStateWhenAction(private val action: ResetStateAction) :
        (WhenParams) -> Deferred<Unit> {
    override fun invoke(it: WhenParams): Deferred<Unit> {
        class ResetStateTask : () -> Unit {
            override fun invoke() {
                action.sink.unsafeResetState()
            }
        }
        return defer(ResetStateTask())
    }
}
