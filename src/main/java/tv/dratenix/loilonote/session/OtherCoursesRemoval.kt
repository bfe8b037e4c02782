/*
 * Removes in place, from the list carried by params, every course whose userGroupId matches the
 * callback's course. It then returns that same list object, cast to ArrayList.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.Course
import tv.dratenix.promise.SuccessParams

internal class OtherCoursesRemoval(internal val outer: OtherCoursesCallback, internal val params: SuccessParams<*>): () -> ArrayList<Course> {

	override fun invoke(): ArrayList<Course> {

		@Suppress("UNCHECKED_CAST")
		val courses = this@OtherCoursesRemoval.params.value as MutableList<Course>

		courses.removeAll(SameUserGroupFilter(this))

		@Suppress("UNCHECKED_CAST")
		return this@OtherCoursesRemoval.params.value as ArrayList<Course>
	}
}
