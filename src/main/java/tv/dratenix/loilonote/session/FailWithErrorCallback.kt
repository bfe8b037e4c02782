/*
 * Promise success callback that ignores the incoming value and always ends the chain as a failure
 * carrying the exception given at construction.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.deferFail

class FailWithErrorCallback<TIn, TOut>(
        private val error: Exception
) : SuccessCallback<TIn, TOut> {

    override fun run(params: SuccessParams<TIn>): Deferred<TOut> = deferFail(error)

}
