/*
 * Supplies a course's info, returning the channel's exported copy when present. Otherwise it
 * fetches the info on the scheduler that serialSchedulerMap returns for this course, stores it in
 * the channel, posts a LOAD CourseInfoEvent, and resolves with it.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.CourseInfoEvent
import tv.dratenix.loilonote.model.PortableCourseInfo
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess

internal class EnsureCourseInfoLambda(
    private val core: UserSessionCore,
    private val currentCourse: SafeCourseChannel
) : (WhenParams) -> Deferred<PortableCourseInfo> {
    override fun invoke(it: WhenParams): Deferred<PortableCourseInfo> =
        currentCourse.exportInfo()?.deferSuccess() ?: run {
            // The scheduler is looked up by key course/<id>, for example course/42, and pushed
            // onto the scope before the fetch.
            it.scope.push(core.serialSchedulerMap.get("course/${currentCourse.courseId}")).run {
                core.promiseGetCourseInfo(currentCourse.courseId)
                    .succeeded(SuccessCallback {
                        defer {
                            // Importing before posting means the channel already holds the info
                            // when the LOAD event goes out.
                            currentCourse.importInfo(it.value)
                            core.bus.post(CourseInfoEvent(currentCourse.courseId, CourseInfoEvent.Action.LOAD))
                            it.value
                        }
                    })
                    .getOn(get(), it)
            }
        }
}
