/*
 * Success callback that builds a ScreenDistributionStatus through defer. It holds the session,
 * course id and screen sharing id that ScreenDistributionStatusLambda reads.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal class ScreenDistributionStatusCallback(
    val session: UserSession,
    val courseId: Long,
    val screenSharingId: String
) : SuccessCallback<Any?, ScreenDistributionStatus> {
    override fun run(params: SuccessParams<Any?>) = defer(ScreenDistributionStatusLambda(this, params))
}
