/*
 * Parcelable latitude and longitude pair, stored in the parcel as two doubles.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

data class MapPoint(val latitude: Double, val longitude: Double) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeDouble(latitude)
        dest?.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MapPoint> = object : Parcelable.Creator<MapPoint> {
            override fun createFromParcel(source: Parcel?): MapPoint? {
                if (source == null) return null
                // Arguments are evaluated left to right, so the first double read becomes the
                // latitude, matching the write order.
                return MapPoint(source.readDouble(), source.readDouble())
            }
            override fun newArray(size: Int): Array<MapPoint?> = arrayOfNulls(size)
        }
    }
}
