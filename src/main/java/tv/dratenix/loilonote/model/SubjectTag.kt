/*
 * Parcelable pair of a subject id and name, written and read in that order.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class SubjectTag(val id: Long, val name: String) : Parcelable {
  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel?, flags: Int) {
    dest?.writeLong(id)
    dest?.writeString(name)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<SubjectTag> {
      override fun createFromParcel(source: Parcel?): SubjectTag? {
        if (source == null) return null
        // A null name read from the parcel becomes an empty string, so name is never null.
        return SubjectTag(source.readLong(), source.readString() ?: "")
      }

      override fun newArray(size: Int): Array<SubjectTag?> {
        return arrayOfNulls(size)
      }

    }
  }
}
