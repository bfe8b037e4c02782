/*
 * Combines the current user and temporary teachers with teacher, student and tunnel data read from
 * courseInfo on each access.
 */
package tv.dratenix.loilonote.model

class CourseMemberList(
	private val courseInfo: CourseInfo,
	val you: User,
	val temporaryTeachers: List<UserTag>
) {

	val teachers: List<UserTag> get() = courseInfo.teachers
	val students: List<UserTag> get() = courseInfo.students
	fun isTunnelEnabled(): Boolean = courseInfo.isTunnelEnabled

}
