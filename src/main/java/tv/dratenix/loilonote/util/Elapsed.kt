/*
 * Measures how far one date lies before or after another and renders it as a localized phrase.
 * getElapsed keeps the size of the gap and records its direction in isOver. It fills units from
 * seconds up and leaves larger ones null. getText picks the before or after set of formats and
 * shows only the largest non-null unit.
 */
package tv.dratenix.loilonote.util

import android.content.Context
import tv.dratenix.loilonote.R
import java.util.Date

/**
 * Extract Elapsed days, hours, minutes, seconds
 */
class Elapsed(
    val isOver: Boolean,
    val seconds: Int,
    val minutes: Int? = null,
    val hours: Int? = null,
    val days: Long? = null
  ) {

  fun getText(context: Context): String {
    // Only the largest filled unit is shown, so 1 hour 2 minutes reads with the hours format
    // alone.
    if (isOver) {
      if (days != null)
        return context.getString(R.string.elapsed_days_after_format, days)
      if (hours != null)
        return context.getString(R.string.elapsed_hours_after_format, hours)
      if (minutes != null)
        return context.getString(R.string.elapsed_minutes_after_format, minutes)
      return context.getString(R.string.elapsed_seconds_after_format, seconds)
    } else {
      if (days != null)
        return context.getString(R.string.elapsed_days_before_format, days)
      if (hours != null)
        return context.getString(R.string.elapsed_hours_before_format, hours)
      if (minutes != null)
        return context.getString(R.string.elapsed_minutes_before_format, minutes)
      return context.getString(R.string.elapsed_seconds_before_format, seconds)
    }
  }

  companion object {
    private const val MILLIS_PER_SEC = 1000L
    private const val SECS_PER_MINUTE = 60L
    private const val MINUTES_PER_HOUR = 60L
    private const val HOURS_PER_DAY = 24L

    fun getElapsed(timestamp: Date?, expiryDate: Date?): Elapsed? {
      if (timestamp == null || expiryDate == null) return null

      // precisely elapsed time
      val elapsedMillis = timestamp.time - expiryDate.time
      // isOver is true only when timestamp is strictly later than expiryDate; equal dates count as
      // before.
      val isAfter = elapsedMillis > 0
      // Taking the absolute value first keeps every part non-negative; e.g. 3725 seconds either
      // way gives 1 hour, 2 minutes, 5 seconds.
      val elapsedSeconds = Math.abs(elapsedMillis) / MILLIS_PER_SEC

      // remaining seconds
      if (elapsedSeconds < SECS_PER_MINUTE)
        return Elapsed(isAfter, elapsedSeconds.toInt())
      val seconds = elapsedSeconds % SECS_PER_MINUTE
      val minutes = (elapsedSeconds / SECS_PER_MINUTE)

      // remaining minutes
      if (minutes < MINUTES_PER_HOUR)
        return Elapsed(isAfter, seconds.toInt(), minutes.toInt())
      val minutes2 = (minutes % MINUTES_PER_HOUR)
      val hours = (minutes / MINUTES_PER_HOUR)

      // remaining hours
      if (hours < HOURS_PER_DAY)
        return Elapsed(isAfter, seconds.toInt(), minutes2.toInt(), hours.toInt())
      val hours2 = (hours % HOURS_PER_DAY)
      val days = (hours / HOURS_PER_DAY)

      return Elapsed(isAfter, seconds.toInt(), minutes2.toInt(), hours2.toInt(), days)
    }
  }
}
