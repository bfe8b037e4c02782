/*
 * Converts a JSON array of user groups, each holding its archived courses, into ArchivedCourses
 * buckets keyed by archived year, sorted newest year first, and returns them as an
 * already-resolved Deferred. Each course is built from its own ids and subject name plus the
 * enclosing group's id and name, and its year comes from getArchivedYear applied to the course
 * timestamp.
 */
package tv.dratenix.loilonote.session

import android.support.v4.util.SparseArrayCompat

import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.model.Course
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonArray
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedDateTimeISO8601
import tv.dratenix.utils.kotlin.getNamedInt
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject

internal object ArchivedCoursesForStudentCallback: SuccessCallback<ResponseJsonArray, List<ArchivedCourses>> {
    override fun run(params: SuccessParams<ResponseJsonArray>): Deferred<List<ArchivedCourses>> =
        SparseArrayCompat<ArchivedCourses>()
            .apply {
                params.value.body
                    .forEach {
                        // Elements that are not JSON objects yield null here and are skipped; a
                        // group without a "courses" array adds nothing.
                        it.safeAsJsonObject()?.run {
                            // A missing group name becomes an empty string rather than failing the
                            // whole parse.
                            val userGroupName = getNamedString("user_group_name") ?: ""
                            val userGroupId = getNamedInt("user_group_id")
                            getNamedArray("courses")?.forEach {
                                it.safeAsJsonObject()?.run {
                                    val courseId = getNamedInt("course_id")
                                    val subjectId = getNamedInt("subject_id")
                                    val subjectName = getNamedString("subject_name") ?: ""
                                    val year = getArchivedYear(getNamedDateTimeISO8601("timestamp"))
                                    // Group the courses by archived year
                                    addOrGetArchivedCourses(this@apply, year).courses.add(
                                        Course(courseId.toLong(), userGroupId.toLong(), userGroupName, subjectId.toLong(),
                                                subjectName, true, year)
                                    )
                                }
                            }
                        }
                    }
            }
            .let {
                // The sparse array's values are copied out by index and sorted descending by year;
                // buckets for 2019, 2021 and 2020 come out as 2021, 2020, 2019.
                Array(it.size()) { index -> it.valueAt(index) }.asSequence().sortedByDescending(ArchivedCourses::year).toList()
            }
            .deferSuccess()
}
