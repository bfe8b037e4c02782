/*
 * Parcelable note identity record. writeToParcel writes localId, remoteId, courseId, title and
 * editAt in a fixed order, and CREATOR reads them back in that same order.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import tv.dratenix.loilonote.util.readDate
import tv.dratenix.loilonote.util.writeDate

open class NoteTag(val localId: Long, val remoteId: Long, val courseId: Long, val title: String, val editAt: Date) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NoteTag> = object : Parcelable.Creator<NoteTag> {
            override fun createFromParcel(source: Parcel?): NoteTag? {
                if (source == null) { return null }
                val localId = source.readLong()
                val remoteId = source.readLong()
                val courseId = source.readLong()
                val title = source.readString() ?: ""
                // If readDate returns null, the whole tag becomes null, whereas a null title only
                // becomes blank.
                val editAt = source.readDate() ?: return null
                return NoteTag(localId, remoteId, courseId, title, editAt)
            }

            override fun newArray(size: Int): Array<NoteTag?> {
                return arrayOfNulls(size)
            }
        }
    }
    override fun describeContents(): Int {
        return 0
    }
    /**
     * Write order must match createFromParcel exactly; a null dest writes nothing at all.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(localId)
        dest?.writeLong(remoteId)
        dest?.writeLong(courseId)
        dest?.writeString(title)
        dest?.writeDate(editAt)
    }
}
