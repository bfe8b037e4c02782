/*
 * Parcelable holder of a grade label and its user group tags. writeToParcel writes the string and
 * then the typed list, and createFromParcel reads them back in that order, so both must change
 * together. A null string or list read back becomes an empty one.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

class Grade(val grade: String,
            val userGroups: ArrayList<UserGroupTag> = ArrayList()): Parcelable
{
    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<Grade> {
            override fun createFromParcel(source: Parcel?): Grade? {
                if (source == null) return null

                return Grade(
                        grade = source.readString() ?: "",
                        userGroups = source.createTypedArrayList(UserGroupTag.CREATOR) ?: ArrayList()
                )
            }

            override fun newArray(size: Int): Array<Grade?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(grade)
        dest?.writeTypedList(userGroups)
    }

    override fun describeContents(): Int = 0
}
