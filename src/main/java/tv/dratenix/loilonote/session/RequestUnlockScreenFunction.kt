/*
 * Resolves whether the course screen can be unlocked. If the channel holds info showing the screen
 * unlocked, it succeeds with true at once. Otherwise it refetches course info on the course's
 * serial scheduler and lets UnlockScreenCallback decide.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess

internal class RequestUnlockScreenFunction(internal val core: UserSessionCore, internal val currentCourse: SafeCourseChannel): (WhenParams) -> Deferred<Boolean> {

	override fun invoke(it: WhenParams): Deferred<Boolean> {
		val info = this@RequestUnlockScreenFunction.currentCourse.courseInfo

		// Missing info is treated like a locked screen, so the first request always goes to the
		// server.
		return if (info == null || info.isScreenLocked) {
			val scheduler = it.scope.push(core.serialSchedulerMap.get("course/" + currentCourse.courseId))
			core.promiseGetCourseInfo(currentCourse.courseId)
					.succeeded(UnlockScreenCallback(this))
					.getOn(scheduler.get(), it)
		} else {
			deferSuccess(true)
		}
	}
}
