/*
 * Holds two counts, headers and content, and carries them through an Android Parcel: writeToParcel
 * writes headerCount then contentCount, and CREATOR reads them back in that same order to rebuild
 * the object.
 */
package tv.dratenix.loilonote.core

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class PageCounter(val headerCount: Int, val contentCount: Int) : Parcelable {
    companion object {
        @JvmField val CREATOR = object: Parcelable.Creator<PageCounter> {
            override fun createFromParcel(source: Parcel?): PageCounter? {
                // A null parcel yields null instead of an instance.
                if (source == null) return null
                // Reads must follow the write order in writeToParcel, or the two counts come back
                // swapped.
                val headerCount = source.readInt()
                val contentCount = source.readInt()
                return PageCounter(headerCount, contentCount)
            }

            override fun newArray(size: Int): Array<PageCounter?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeInt(headerCount)
        dest?.writeInt(contentCount)
    }
}
