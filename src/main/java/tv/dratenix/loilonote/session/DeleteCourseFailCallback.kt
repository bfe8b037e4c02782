/*
 * Handles a failed course deletion. When the failure is CourseUsedByOtherTeachersException, it
 * fetches every course of the same subject and fails again with
 * ShouldExitSubjectInsteadDeleteCourseException carrying the matching courses from other user
 * groups. Any other exception passes through unchanged.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.Course
import tv.dratenix.napis.getCoursesBySubject
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.http.ResponseJsonArray
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject

internal class DeleteCourseFailCallback<TOut>(
    private val core: UserSessionCore,
    private val course: Course
) : FailCallback<Unit> {
    override fun run(params: FailParams<Unit>): Deferred<Unit> =
        when (params.exception) {
            is CourseUsedByOtherTeachersException -> {
                core.promiseRunUserFunction {
                    // Runs with the session's client and token to list courses for this course's
                    // subject id.
                    it.value.client.getCoursesBySubject(it.value.token, course.subjectId).asJsonArray().promise().get(it)
                }.succeeded(SuccessCallback<ResponseJsonArray, Unit> {
                    // This block always throws, so the chained result is always a failure carrying
                    // the alternative courses.
                    defer {
                        // Fail with the subject's courses of the other user groups
                        throw ShouldExitSubjectInsteadDeleteCourseException(ArrayList(
                            it.value.body
                                .flatMap {
                                    it.safeAsJsonObject()?.run {
                                        val id = getNamedLong("course_id")
                                        // Entries of user_groups that are not objects are dropped
                                        // by mapNotNull; a course entry that is not an object
                                        // contributes an empty list.
                                        getNamedArray("user_groups")?.mapNotNull { it.safeAsJsonObject()?.run {
                                            val uid = getNamedLong("user_group_id")
                                            // Group ids 0 and the deleted course's own group are
                                            // excluded; with groups 0, 5 (own) and 7, only the
                                            // course in group 7 is kept.
                                            if (uid != 0L && uid != course.userGroupId) Course(id, uid, getNamedString("user_group_name") ?: "", course.subjectId, course.subjectName) else null
                                        } }
                                    } ?: listOf()
                                }))
                    }
                }).get(params)
            }
            else -> params.asDeferred()
        }
}
