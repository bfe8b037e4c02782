/*
 * Orders courses by subject name alone, and both arguments must be a Course or the cast throws.
 */
package tv.dratenix.loilonote.session

import kotlin.comparisons.compareValues
import tv.dratenix.loilonote.model.Course

class NotOwnCourseByUserGroupComparator<T> : Comparator<T> {
  override fun compare(o1: T, o2: T): Int {
    o1 as Course
    o2 as Course
    return compareValues(o1.subjectName, o2.subjectName)
  }
}
