/*
 * Returns the stored success value cast to ArrayMap<Long, Boolean>. The type arguments are not
 * checked at runtime.
 */
package tv.dratenix.loilonote.session

import android.util.ArrayMap

import tv.dratenix.promise.SuccessParams

internal class ScreenDistributionMapLambda(private val params: SuccessParams<Any?>) : () -> ArrayMap<Long, Boolean> {
    override fun invoke() = params.value as ArrayMap<Long, Boolean>
}
