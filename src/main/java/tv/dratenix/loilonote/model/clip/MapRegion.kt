/*
 * Describes a map area by a center point and a span, both MapPoint, and parcels them center first,
 * then span; the CREATOR must read them in that same order.
 */
package tv.dratenix.loilonote.model.clip

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.model.MapPoint

class MapRegion(val center: MapPoint, val span: MapPoint): Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<MapRegion?> = object : Parcelable.Creator<MapRegion?> {
            override fun createFromParcel(`in`: Parcel?): MapRegion? {
                `in` ?: return null
                // Both reads use !!, so a parcel missing either point throws instead of producing
                // a region.
                return MapRegion(
                        center = `in`.readParcelable<MapPoint?>(MapPoint::class.java.classLoader)!!,
                        span = `in`.readParcelable<MapPoint?>(MapPoint::class.java.classLoader)!!)
            }

            override fun newArray(size: Int): Array<MapRegion?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Copies both points, so no MapPoint is shared with the new region.
     */
    fun copy(): MapRegion {
        return MapRegion(center.copy(), span.copy())
    }


    override fun writeToParcel(out: Parcel?, flags: Int) {
        out ?: return
        out.writeParcelable(center, 0)
        out.writeParcelable(span, 0)
    }
}
