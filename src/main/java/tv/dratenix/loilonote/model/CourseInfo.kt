/*
 * Lists a course's members, group code, lock and tunnel flags, and material root.
 */
package tv.dratenix.loilonote.model

interface CourseInfo {

	val userGroupCode: String?

	val teachers: List<UserTag>

	val students: List<UserTag>

	val isScreenLocked: Boolean

	val isTunnelEnabled: Boolean

	val materialBoxRoot: MaterialBoxRoot?

}
