/*
 * Promise when-step that reads the possibly null course channel through UserStatusChannelGetter
 * and callOnUi. Its parameter is unused.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi

internal class UserStatusChannelLambda(val session: UserSession) : (WhenParams) -> Deferred<SafeCourseChannel?> {
    override fun invoke(it: WhenParams) = callOnUi(UserStatusChannelGetter(this))
}
