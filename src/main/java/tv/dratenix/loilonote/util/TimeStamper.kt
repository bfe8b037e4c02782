/*
 * Turns a Date into display text, picking a finer or coarser format by how close it is to the
 * current time. A null timestamp always gives an empty string. Each check reads the clock again
 * through Calendar.getInstance, so the result depends on when the call is made. The other entry
 * points fall back to getTimestampString.
 */
package tv.dratenix.loilonote.util

import android.content.Context
import tv.dratenix.loilonote.R
import tv.dratenix.utils.DateFormatter
import java.util.Calendar
import java.util.Date

class TimeStamper {
    companion object {
        fun getElapsedOrTimestampString(context: Context, timestamp: Date?): String {
            if (timestamp == null) {
                return ""
            }

            val pasted = dateToCalendar(timestamp)
            val now = Calendar.getInstance()

            // Within the same hour as now, the elapsed text is shown. If Elapsed gives null, the
            // result is an empty string, not a timestamp.
            return if (isSameHour(pasted, now)) {
                val elapsed = Elapsed.getElapsed(timestamp, now.time)
                return elapsed?.getText(context) ?: ""
            } else
                getTimestampString(context, timestamp)
        }

        fun getTimestampString(context: Context, timestamp: Date?): String {
            if (timestamp == null) return ""

            // Today is tested before this year, so today's stamps show only the time. Earlier
            // dates this year omit the year, and older ones show the full date and time.
            return when {
                isToday(timestamp) -> DateFormatter.formatDisplayTimeString(context, timestamp)
                isThisYear(timestamp) -> DateFormatter.formatDisplayDateTimeStringWithoutYear(context, timestamp)
                else -> DateFormatter.formatDisplayDateTimeString(context, timestamp)
            }
        }

        fun getTimestampOrDateString(context: Context, timestamp: Date?): String {
            if (timestamp == null) return ""

            return when {
                // Unlike getTimestampString, a stamp from another year shows the date only, and
                // any stamp from this year, today included, shows date and time without the year.
                !isThisYear(timestamp) -> DateFormatter.formatDisplayDateString(context, timestamp)
                else -> DateFormatter.formatDisplayDateTimeStringWithoutYear(context, timestamp)
            }
        }

        fun getTimestampStringWithToday(context: Context, timestamp: Date?): String {
            if (timestamp == null) {
                return ""
            }

            return when {
                // For today, the localized "today" string and a space go before the time.
                isToday(timestamp) -> context.getString(R.string.today) + " " + DateFormatter.formatDisplayTimeString(context, timestamp)
                else -> getTimestampString(context, timestamp)
            }
        }

        private fun isThisYear(timestamp: Date): Boolean {
            val pasted = dateToCalendar(timestamp)
            val now = Calendar.getInstance()
            return isSameYear(pasted, now)
        }

        private fun isToday(timestamp: Date): Boolean {
            val pasted = dateToCalendar(timestamp)
            val now = Calendar.getInstance()
            return isSameDay(pasted, now)
        }
    }
}
