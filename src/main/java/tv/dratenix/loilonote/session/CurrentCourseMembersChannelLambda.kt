/*
 * Promise when-step that hands CurrentCourseChannelGetter to callOnUi and yields a deferred course
 * channel. The WhenParams argument is ignored.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi

internal class CurrentCourseMembersChannelLambda(val session: UserSession) : (WhenParams) -> Deferred<SafeCourseChannel> {
    override fun invoke(it: WhenParams) = callOnUi(CurrentCourseChannelGetter(this))
}
