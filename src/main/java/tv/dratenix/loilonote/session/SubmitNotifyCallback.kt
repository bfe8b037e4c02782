/*
 * Once the submission request succeeds, schedules SubmitNotifyLambda on the UI thread through
 * callOnUi and returns that deferred. The response body is not read.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.callOnUi

internal class SubmitNotifyCallback(val outer: SubmitZipCallback<*>) : SuccessCallback<ResponseJsonObject, Unit> {
  override fun run(params: SuccessParams<ResponseJsonObject>): Deferred<Unit> {
    return callOnUi(SubmitNotifyLambda(this))
  }
}
