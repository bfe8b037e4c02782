/*
 * Parcelable assignment entry for the timeline, holding a submission number, message, optional
 * expiry and author. Fields are written and read in declaration order.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

import tv.dratenix.loilonote.util.readDate
import tv.dratenix.loilonote.util.writeDate

class TimelineAssignmentEntry(
    val submissionNumber: Long,
    val message: String,
    val expiry: Date?,
    val author: UserTag
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(submissionNumber)
        dest?.writeString(message)
        dest?.writeDate(expiry)
        dest?.writeParcelable(author, 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TimelineAssignmentEntry> {
            // A null source parcel still yields an entry, with number 0, an empty message, no
            // expiry and a default UserTag. A null string or author read from a real parcel is
            // replaced in the same way.
            override fun createFromParcel(source: Parcel?): TimelineAssignmentEntry {
                return TimelineAssignmentEntry(
                    source?.readLong() ?: 0,
                    source?.readString() ?: "",
                    source?.readDate(),
                    source?.readParcelable(UserTag::class.java.classLoader) ?: UserTag()
                )
            }

            override fun newArray(size: Int): Array<out TimelineAssignmentEntry?>? {
                return arrayOfNulls(size)
            }
        }
    }
}
