/*
 * Exposes the ids, names and optional submission and course details of one course.
 */
package tv.dratenix.loilonote.model

interface CourseChannel {

	val courseId: Long

	val userGroupId: Long

	val subjectId: Long

	val userGroupName: String

	val subjectName: String

	val submissionInfo: OpenSubmissionInfo?

	val courseInfo: CourseInfo?

}
