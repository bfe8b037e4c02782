/*
 * Ends a status report chain by ignoring the previous value and resolving with Unit, so any result
 * type can precede it.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.deferSuccess

internal object ReportUserStatusDone : SuccessCallback<Any?, Unit> {
  override fun run(params: SuccessParams<Any?>): Deferred<Unit> {
    return deferSuccess(Unit)
  }
}
