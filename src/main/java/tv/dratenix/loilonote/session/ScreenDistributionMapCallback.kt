/*
 * Success callback that forwards the previous value through defer, using
 * ScreenDistributionMapLambda to cast it to a map.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal object ScreenDistributionMapCallback : SuccessCallback<Any?, Any?> {
    override fun run(params: SuccessParams<Any?>) = defer(ScreenDistributionMapLambda(params))
}
