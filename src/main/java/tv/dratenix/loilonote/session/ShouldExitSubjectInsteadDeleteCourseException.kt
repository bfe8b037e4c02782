/*
 * Exception that carries a list of courses to whatever code catches it.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.Course

class ShouldExitSubjectInsteadDeleteCourseException(val courses: ArrayList<Course>) :
	Exception()
