/*
 * Second step of the member refresh. Once the course info has been refreshed, it requests the
 * current course members for the channel captured from the previous step.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.CourseChannel
import tv.dratenix.loilonote.model.CourseMemberList
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.TaggedCancelState

internal class CurrentCourseMembersRefreshResultCallback(
    private val callback: CurrentCourseMembersRefreshCallback,
    private val courseChannel: SuccessParams<Any?>
) : SuccessCallback<Any?, CourseMemberList> {
    /**
     * The refresh result in params is not read. The channel comes from the captured courseChannel
     * params, cast to CourseChannel, while params supplies the cancel state.
     */
    override fun run(params: SuccessParams<Any?>) =
        callback.session.core.promiseListCurrentCourseMembers(courseChannel.value as CourseChannel)
            .get(params as TaggedCancelState)
}
