/*
 * Predicate for removeAll that is true when a course shares the userGroupId of
 * OtherCoursesCallback's course.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.Course

internal class SameUserGroupFilter(private val outer: OtherCoursesRemoval): (Course) -> Boolean {

	override fun invoke(it: Course): Boolean {
		return it.userGroupId == this@SameUserGroupFilter.outer.outer.course.userGroupId
	}
}
