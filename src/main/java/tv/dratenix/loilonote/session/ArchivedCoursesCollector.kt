/*
 * Turns a JSON array of subjects, each holding a courses array, into a list of ArchivedCourses
 * groups. Each course is appended to the group that addOrGetArchivedCourses returns from the
 * caller's sparse array for the year that getArchivedYear gives for the course's timestamp. Every
 * value in that sparse array is then copied out and sorted with ArchivedCoursesYearComparator. The
 * sparse array is mutated in place, so groups it already held are returned as well.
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

private class ArchivedCoursesCollector(
    private val archivedMap: SparseArrayCompat<ArchivedCourses>
): SuccessCallback<ResponseJsonArray, List<ArchivedCourses>> {
    override fun run(params: SuccessParams<ResponseJsonArray>): Deferred<List<ArchivedCourses>> {
        val json = params.value.body

        // Elements that are not JSON objects are skipped, and so are subjects without a courses
        // array; a missing subject name becomes an empty string.
        for (subjectCandidate in json) {
            val subject = subjectCandidate.safeAsJsonObject() ?: continue
            val subjectName = subject.getNamedString("subject_name") ?: ""
            val subjectId = subject.getNamedInt("subject_id")

            val courses = subject.getNamedArray("courses") ?: continue

            for (courseCandidate in courses) {
                val course = courseCandidate.safeAsJsonObject() ?: continue

                val courseId = course.getNamedInt("course_id")
                val userGroupName = course.getNamedString("user_group_name") ?: ""
                val userGroupId = course.getNamedInt("user_group_id")
                val createdAt = course.getNamedDateTimeISO8601("timestamp")
                val year = getArchivedYear(createdAt)

                // Every course built here is passed true and the year from getArchivedYear, and
                // gets the subject's id and name.
                addOrGetArchivedCourses(archivedMap, year).courses += Course(
                    courseId.toLong(),
                    userGroupId.toLong(),
                    userGroupName,
                    subjectId.toLong(),
                    subjectName,
                    true,
                    year)
            }
        }

        val coursesList = mutableListOf<ArchivedCourses>()

        // When the map is empty, 0..-1 is an empty range, so an empty response yields an empty
        // list.
        for (index in 0..(archivedMap.size() - 1)) {
            coursesList += archivedMap.valueAt(index)
        }

        // Sorting is only needed once there are at least two groups.
        if (coursesList.size > 1)
            coursesList.sortWith(ArchivedCoursesYearComparator())

        return deferSuccess(coursesList)
    }
}
