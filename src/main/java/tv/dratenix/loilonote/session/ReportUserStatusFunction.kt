/*
 * Logs a debug line, then sends the enter-background request with the client and token from the
 * previous step. It expects no body and resolves with Unit once the request succeeds.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.enterBackground
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.support.LoiLog

internal object ReportUserStatusFunction : (SuccessParams<HttpClientAndToken>) -> Deferred<Unit> {
  override fun invoke(params: SuccessParams<HttpClientAndToken>): Deferred<Unit> {
    LoiLog.d("Enter background.")
    return params.value.client.enterBackground(params.value.token)
        .noBody()
        .promise().succeeded {
          deferSuccess(Unit)
        }.get(params)
  }
}
