/*
 * Splits the time between two dates into seconds, minutes, hours and days and renders it as a
 * localized string. Each factory fills units from seconds upward and leaves units above the
 * largest needed one null. The text methods pick a format by the first non-null field from days
 * down. getCountDown counts toward expiry and gives null once it has passed, while getElapsed
 * keeps the sign of the time since expiry.
 */
package tv.dratenix.loilonote.util

import android.content.Context
import tv.dratenix.loilonote.R
import java.util.Date

/**
 * Extract CountDown days, hours, minutes, seconds
 */
class CountDown(
    val seconds: Int,
    val minutes: Int? = null,
    val hours: Int? = null,
    val days: Long? = null
  ) {

  fun getShortText(context: Context): String {
    if (days != null)
      return context.getString(R.string.count_down_days_format, days)
    if (hours != null)
      return context.getString(R.string.count_down_hours_format, hours)
    if (minutes != null)
      return context.getString(R.string.count_down_minutes_format, minutes)
    return context.getString(R.string.count_down_seconds_short_format, seconds)
  }

  /**
   * Same as getShortText except that under an hour both minutes and seconds are shown, e.g. 5 and
   * 30, and seconds alone use the long format.
   */
  fun getLongText(context: Context): String {
    if (days != null)
      return context.getString(R.string.count_down_days_format, days)
    if (hours != null)
      return context.getString(R.string.count_down_hours_format, hours)
    if (minutes != null)
      return context.getString(R.string.count_down_minutes_seconds_format, minutes, seconds)
    return context.getString(R.string.count_down_seconds_long_format, seconds)
  }

  companion object {
    private const val MILLIS_PER_SEC = 1000L
    private const val SECS_PER_MINUTE = 60L
    private const val MINUTES_PER_HOUR = 60L
    private const val HOURS_PER_DAY = 24L

    fun getElapsed(timestamp: Date, expiryDate: Date?): CountDown? {
      if (expiryDate == null) return null

      // signed elapsed seconds since expiry
      val elapsedSeconds = (timestamp.time - expiryDate.time) / MILLIS_PER_SEC

      // remaining seconds
      if (Math.abs(elapsedSeconds) < SECS_PER_MINUTE)
        return CountDown(elapsedSeconds.toInt())
      // Kotlin's % and / truncate toward zero, so a negative span gives negative parts: -125
      // seconds becomes -2 minutes and -5 seconds.
      val seconds = elapsedSeconds % SECS_PER_MINUTE
      val minutes = (elapsedSeconds / SECS_PER_MINUTE)

      // remaining minutes
      if (Math.abs(minutes) < MINUTES_PER_HOUR)
        return CountDown(seconds.toInt(), minutes.toInt())
      val minutes2 = (minutes % MINUTES_PER_HOUR)
      val hours = (minutes / MINUTES_PER_HOUR)

      // remaining hours
      if (Math.abs(hours) < HOURS_PER_DAY)
        return CountDown(seconds.toInt(), minutes2.toInt(), hours.toInt())
      val hours2 = (hours % HOURS_PER_DAY)
      val days = (hours / HOURS_PER_DAY)

      return CountDown(seconds.toInt(), minutes2.toInt(), hours2.toInt(), days)
    }

    fun getCountDown(now: Date, expiryDate: Date?): CountDown? {
      if (expiryDate == null) return null

      // precisely elapsed time
      val elapsedMillis = expiryDate.time - now.time
      // An expiry already passed gives null, so every part computed below is non-negative.
      if (elapsedMillis < 0) return null
      val elapsedSeconds = elapsedMillis / MILLIS_PER_SEC

      // remaining seconds
      if (elapsedSeconds < SECS_PER_MINUTE)
        return CountDown(elapsedSeconds.toInt())
      val seconds = elapsedSeconds % SECS_PER_MINUTE
      val minutes = (elapsedSeconds / SECS_PER_MINUTE)

      // remaining minutes
      if (minutes < MINUTES_PER_HOUR)
        return CountDown(seconds.toInt(), minutes.toInt())
      val minutes2 = (minutes % MINUTES_PER_HOUR)
      val hours = (minutes / MINUTES_PER_HOUR)

      // remaining hours
      if (hours < HOURS_PER_DAY)
        return CountDown(seconds.toInt(), minutes2.toInt(), hours.toInt())
      // Worked example: 90061 seconds gives 1501 minutes and 1 second, then 25 hours and 1 minute,
      // then 1 day and 1 hour.
      val hours2 = (hours % HOURS_PER_DAY)
      val days = (hours / HOURS_PER_DAY)

      return CountDown(seconds.toInt(), minutes2.toInt(), hours2.toInt(), days)
    }
  }
}
