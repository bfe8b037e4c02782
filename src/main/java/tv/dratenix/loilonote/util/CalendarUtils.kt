/*
 * Builds java.util.Calendar instances in the default time zone and compares two calendars field by
 * field.
 */
package tv.dratenix.loilonote.util

import java.util.Calendar
import java.util.Date

fun dateToCalendar(date: Date): Calendar = Calendar.getInstance().also { it.time = date }

/**
 * The month is zero-based as in Calendar. The hour, minute, second and millisecond keep the
 * current time's values.
 */
fun createCalendar(year: Int, month: Int, day: Int): Calendar = Calendar.getInstance().also {
    it.set(year, month, day)
}

fun createCalendar(year: Int, month: Int, day: Int, hourOfDay: Int, minute: Int): Calendar = Calendar.getInstance().also {
    it.set(year, month, day, hourOfDay, minute)
}

/**
 * The date is checked first, so the same hour on different days gives false.
 */
fun isSameHour(leftCal: Calendar, rightCal: Calendar): Boolean =
        isSameDay(leftCal, rightCal)
        && leftCal[Calendar.HOUR_OF_DAY] == rightCal[Calendar.HOUR_OF_DAY]

fun isSameDay(leftCal: Calendar, rightCal: Calendar): Boolean =
        leftCal[Calendar.YEAR] == rightCal[Calendar.YEAR]
        && leftCal[Calendar.MONTH] == rightCal[Calendar.MONTH]
        && leftCal[Calendar.DAY_OF_MONTH] == rightCal[Calendar.DAY_OF_MONTH]

fun isSameYear(leftCal: Calendar, rightCal: Calendar): Boolean =
        leftCal[Calendar.YEAR] == rightCal[Calendar.YEAR]
