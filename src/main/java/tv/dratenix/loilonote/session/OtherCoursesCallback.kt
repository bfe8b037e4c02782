/*
 * Success step that defers OtherCoursesRemoval on the incoming course list. That removal drops the
 * courses sharing this course's userGroupId and returns the same list.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.Course
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal class OtherCoursesCallback(internal val course: Course): SuccessCallback<ArrayList<Course>, ArrayList<Course>> {

	override fun run(params: SuccessParams<ArrayList<Course>>): Deferred<ArrayList<Course>> = defer(OtherCoursesRemoval(this, params))
}
