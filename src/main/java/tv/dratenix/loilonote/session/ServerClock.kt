/*
 * Estimates the server's current time from one pair of local and server timestamps, and writes
 * that pair to a Parcel so it can be rebuilt.
 */
package tv.dratenix.loilonote.session

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.util.readDate
import tv.dratenix.loilonote.util.writeDate
import tv.dratenix.support.LoiLog
import java.util.Date

class ServerClock(val localDate: Date, val serverDate: Date?) : Parcelable {
	/**
	 * Positive when the local clock is ahead. With no server date the gap is 0, so serverNow
	 * equals local time.
	 */
	val gapMillis = getGapMillis(localDate, serverDate).also {
		LoiLog.d("localDate=$localDate, serverDate=$serverDate, gapMillis=${it}ms")
	}

	/**
	 * Example: local 10,000 ms and server 9,000 ms give a gap of 1,000, so a local now of 15,000
	 * reads as 14,000.
	 */
	val serverNow: Date
		get() = Date(System.currentTimeMillis() - gapMillis)

	override fun describeContents() = 0
	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeDate(localDate)
		dest?.writeDate(serverDate)
	}

	companion object {
		fun getGapMillis(localDate: Date, serverDate: Date?): Long {
			return serverDate?.let {
				localDate.time - it.time
			} ?: 0
		}

		@JvmField
		val CREATOR = object : Parcelable.Creator<ServerClock> {
			override fun createFromParcel(source: Parcel?): ServerClock? {
				if (source == null) return null
				// Reads the dates in the order writeToParcel wrote them. A missing local date
				// yields null instead of a clock.
				val localDate = source.readDate() ?: return null
				val serverDate = source.readDate()
				return ServerClock(localDate, serverDate)
			}

			override fun newArray(size: Int) = arrayOfNulls<ServerClock>(size)
		}
	}
}
