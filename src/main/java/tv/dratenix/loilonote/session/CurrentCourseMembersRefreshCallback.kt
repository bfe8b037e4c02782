/*
 * Takes the course channel produced by the previous step and asks the session core to refresh that
 * course's info. It then chains a request for the current course members.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.CourseMemberList
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.TaggedCancelState

internal class CurrentCourseMembersRefreshCallback(val session: UserSession) : SuccessCallback<Any?, CourseMemberList> {
    /**
     * A value that is not a SafeCourseChannel fails the cast. The incoming params are reused as
     * the cancel state passed to get.
     */
    override fun run(params: SuccessParams<Any?>) =
        session.core.promiseRefreshCourseInfo(params.value as SafeCourseChannel)
            .succeeded(CurrentCourseMembersRefreshResultCallback(this, params))
            .get(params as TaggedCancelState)
}
