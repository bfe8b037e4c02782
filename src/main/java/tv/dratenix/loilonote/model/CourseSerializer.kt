/*
 * Turns a JSON array of groups, each with a nested courses array, into a flat list of Course
 * objects. One method expects subject groups and the other user-group groups. Both skip any entry
 * that is not an object, whose courses array is not returned, or whose id reads as 0, and both
 * fill missing names with empty strings.
 */
package tv.dratenix.loilonote.model

import kotlin.jvm.JvmStatic

import tv.dratenix.utils.Json
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonArray
import tv.dratenix.utils.kotlin.safeAsJsonObject

object CourseSerializer {

	@JvmStatic
	fun deserializeCoursesGroupBySubject(text: String): List<Course> {
		val courses = ArrayList<Course>()
		// If the top level is not an array, the empty list is returned.
		for (subject in Json.parse(text).safeAsJsonArray() ?: return courses) {
			val subjectObj = subject.safeAsJsonObject() ?: continue
			val subjectId = subjectObj.getNamedLong("subject_id")
			// With subject_id 0, the whole group is skipped, including all of its courses.
			if (subjectId == 0L) continue
			val subjectName = subjectObj.getNamedString("subject_name") ?: ""
			for (course in subjectObj.getNamedArray("courses") ?: continue) {
				val courseObj = course.safeAsJsonObject() ?: continue
				val courseId = courseObj.getNamedLong("course_id")
				if (courseId == 0L) continue
				val userGroupId = courseObj.getNamedLong("user_group_id")
				if (userGroupId == 0L) continue
				val userGroupName = courseObj.getNamedString("user_group_name") ?: ""
				// Archive fields take their defaults: not archived, year 0, and isMyCourse true.
				courses.add(Course(courseId, userGroupId, userGroupName, subjectId, subjectName))
			}
		}
		return courses
	}

	@JvmStatic
	fun deserializeCoursesGroupByUserGroup(text: String): List<Course> {
		val courses = ArrayList<Course>()
		// Same walk as above with the roles swapped: the outer level supplies the user group
		// fields and each course supplies its subject.
		for (userGroup in Json.parse(text).safeAsJsonArray() ?: return courses) {
			val userGroupObj = userGroup.safeAsJsonObject() ?: continue
			val userGroupId = userGroupObj.getNamedLong("user_group_id")
			if (userGroupId == 0L) continue
			val userGroupName = userGroupObj.getNamedString("user_group_name") ?: ""
			for (course in userGroupObj.getNamedArray("courses") ?: continue) {
				val courseObj = course.safeAsJsonObject() ?: continue
				val courseId = courseObj.getNamedLong("course_id")
				if (courseId == 0L) continue
				val subjectId = courseObj.getNamedLong("subject_id")
				if (subjectId == 0L) continue
				val subjectName = courseObj.getNamedString("subject_name") ?: ""
				courses.add(Course(courseId, userGroupId, userGroupName, subjectId, subjectName))
			}
		}
		return courses
	}

}
