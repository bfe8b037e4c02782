/*
 * Returns the stored success value cast to ArrayList<UserInfo>. The element type is not checked at
 * runtime.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.promise.SuccessParams

internal class ScreenDistributionUsersLambda(private val params: SuccessParams<Any?>) : () -> ArrayList<UserInfo> {
    override fun invoke() = params.value as ArrayList<UserInfo>
}
