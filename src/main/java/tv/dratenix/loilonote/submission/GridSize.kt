/*
 * Holds a grid's column and row counts and writes them to and reads them from a Parcel in that
 * order.
 */
package tv.dratenix.loilonote.submission

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

data class GridSize(val columnCount: Int, val rowCount: Int) : Parcelable {
    /**
     * True when either count is zero or below.
     */
    val isEmpty: Boolean get() = columnCount <= 0 || rowCount <= 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeInt(columnCount)
        dest?.writeInt(rowCount)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<GridSize> {
            // A null parcel yields null; the read order must stay columns then rows, to match
            // writeToParcel.
            override fun createFromParcel(source: Parcel?): GridSize? {
                if (source == null) {
                    return null
                }
                val columnCount = source.readInt()
                val rowCount = source.readInt()
                return GridSize(columnCount, rowCount)
            }

            override fun newArray(size: Int): Array<out GridSize?> {
                return arrayOfNulls(size)
            }
        }
    }
}
