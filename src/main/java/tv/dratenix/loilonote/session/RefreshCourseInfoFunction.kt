/*
 * Fetches fresh info for the current course and runs RefreshedCourseInfoCallback on the scheduler
 * taken from serialSchedulerMap under "course/" plus the course id, the same key
 * RequestUnlockScreenFunction uses. That scheduler is registered with the call's scope.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.PortableCourseInfo
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams

internal class RefreshCourseInfoFunction(internal val core: UserSessionCore, internal val currentCourse: SafeCourseChannel): (WhenParams) -> Deferred<PortableCourseInfo> {

	override fun invoke(it: WhenParams): Deferred<PortableCourseInfo> {
		val scheduler = it.scope.push(core.serialSchedulerMap.get("course/" + currentCourse.courseId))
		return core.promiseGetCourseInfo(currentCourse.courseId)
				.succeeded(RefreshedCourseInfoCallback(this))
				.getOn(scheduler.get(), it)
	}
}
