/*
 * Shared stateless step that ignores its parameters and immediately succeeds with Unit.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess

object SucceedWithUnitFunction : (WhenParams) -> Deferred<Unit> {

    override fun invoke(it: WhenParams): Deferred<Unit> = deferSuccess(Unit)

}
