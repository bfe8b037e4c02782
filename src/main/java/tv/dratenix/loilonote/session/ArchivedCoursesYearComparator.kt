/*
 * Compares archived course groups by year with the operands swapped, which reverses the natural
 * order.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.ArchivedCourses

// 年度の新しい順に並べる
internal class ArchivedCoursesYearComparator<T : ArchivedCourses> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(o2.year, o1.year)
}
