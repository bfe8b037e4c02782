/*
 * Carries a pointer's settings and its points as raw bytes through a Parcel. writeToParcel and
 * CREATOR must keep the same field order, since values are read back by position; a null parcel
 * writes nothing and yields null.
 */
package tv.dratenix.loilonote.ui

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

class TrajectoryPointer(val id: String, val type: Int, val color: Int, val durationMillis: Long, val pivotRadius: Float,
                        val rangeRadius: Float, val points: ByteArray) : Parcelable {

    /**
     * 0 means no file descriptors are among the written values.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(id)
        dest?.writeInt(type)
        dest?.writeInt(color)
        dest?.writeLong(durationMillis)
        dest?.writeFloat(pivotRadius)
        dest?.writeFloat(rangeRadius)
        dest?.writeByteArray(points)
    }

    companion object {
        /**
         * Reads fields in writeToParcel's order; createByteArray matches writeByteArray.
         */
        @JvmField val CREATOR: Parcelable.Creator<TrajectoryPointer> = object : Parcelable.Creator<TrajectoryPointer> {
            override fun createFromParcel(source: Parcel?): TrajectoryPointer? {
                return source?.run {
                    TrajectoryPointer(readString(),
                            readInt(),
                            readInt(),
                            readLong(),
                            readFloat(),
                            readFloat(),
                            createByteArray()
                    )
                }
            }

            override fun newArray(size: Int): Array<TrajectoryPointer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
