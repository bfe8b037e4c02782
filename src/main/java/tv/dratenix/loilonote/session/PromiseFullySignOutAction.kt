/*
 * Wraps the session shutdown in a UI-thread call, so it can run as one step of a promise chain.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi

class PromiseFullySignOutAction(
  private val session: UserSession
) : (WhenParams) -> Deferred<Unit> {

  override fun invoke(it: WhenParams): Deferred<Unit> = callOnUi {
    session.shutDown()
  }
}
