/*
 * Orders courses by the user group name and subject name joined with a space, compared as strings.
 */
package tv.dratenix.loilonote.session

import kotlin.comparisons.compareValues
import tv.dratenix.loilonote.model.Course

class NotOwnCourseBySubjectComparator<T> : Comparator<T> {
  override fun compare(o1: T, o2: T): Int {
    o1 as Course
    o2 as Course
    return compareValues("${o1.userGroupName} ${o1.subjectName}", "${o2.userGroupName} ${o2.subjectName}")
  }
}
