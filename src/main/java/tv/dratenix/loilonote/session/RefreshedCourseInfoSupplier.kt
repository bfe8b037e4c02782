/*
 * Applies the fetched PortableCourseInfo to the current SafeCourseChannel and posts a REFRESH
 * CourseInfoEvent for its course id on the core bus. It then passes the info on unchanged.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.CourseInfoEvent
import tv.dratenix.loilonote.model.PortableCourseInfo
import tv.dratenix.promise.SuccessParams

internal class RefreshedCourseInfoSupplier(internal val outer: RefreshedCourseInfoCallback, internal val params: SuccessParams<*>): () -> PortableCourseInfo {

	override fun invoke(): PortableCourseInfo {
		val channel = this@RefreshedCourseInfoSupplier.outer.outer.currentCourse

		channel.importInfo(this@RefreshedCourseInfoSupplier.params.value as PortableCourseInfo)

		// Posts an event after applying changes to SafeCourseChannel.
		this@RefreshedCourseInfoSupplier.outer.outer.core.bus
				.post(CourseInfoEvent(this@RefreshedCourseInfoSupplier.outer.outer.currentCourse.courseId, CourseInfoEvent.Action.REFRESH))

		// The same object that was imported into the channel is returned, so later steps and the
		// channel see one value.
		return this@RefreshedCourseInfoSupplier.params.value as PortableCourseInfo
	}
}
