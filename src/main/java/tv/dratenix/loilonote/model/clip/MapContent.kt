/*
 * Holds a map card's content (its size, map type, optional region, annotations and asset) and
 * moves it through an Android Parcel. The CREATOR reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together. copy builds a deep copy, and
 * countAssets and listAssets report the single optional asset.
 */
package tv.dratenix.loilonote.model.clip

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.MapType
import tv.dratenix.loilonote.util.copy
import tv.dratenix.loilonote.util.readEnum
import tv.dratenix.loilonote.util.writeEnum

class MapContent(
        override val size: PointF,
        val mapType: MapType,
        val region: MapRegion?,
        val annotations: List<MapAnnotation>?,
        val asset: AssetTag?): Content {

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<MapContent?> = object : Parcelable.Creator<MapContent?> {
            override fun createFromParcel(`in`: Parcel?): MapContent? {
                `in` ?: return null
                // The !! throws if no size was written; writeToParcel always writes the non-null
                // size field.
                val size = `in`.readParcelable<PointF?>(PointF::class.java.classLoader)!!
                val mapType = `in`.readEnum(MapType.values())
                val region = `in`.readParcelable<MapRegion?>(MapRegion::class.java.classLoader)
                val annotations = mutableListOf<MapAnnotation>().apply {
                    `in`.readTypedList(this, MapAnnotation.CREATOR)
                }
                val asset = `in`.readParcelable<AssetTag?>(AssetTag::class.java.classLoader)
                return MapContent(size, mapType, region, annotations, asset)
            }

            override fun newArray(size: Int): Array<MapContent?> = arrayOfNulls(size)
        }
    }

    /**
     * A fresh map starts as NORMAL with no region, annotations or asset, so isEmpty returns true
     * for it.
     */
    constructor(size: PointF): this(size, MapType.NORMAL, null, null, null)

    /**
     * True when either the region or the asset is missing.
     */
    fun isEmpty(): Boolean = (region == null) || (asset == null)
    override fun describeContents(): Int = 0

    fun copy(): MapContent {
        // Each annotation is copied into a new list; a null list stays null.
        val annotations = annotations?.run {
            mutableListOf<MapAnnotation>().apply {
                this@run.mapTo(this, MapAnnotation::copy)
            }
        }
        return MapContent(size.copy(), mapType, region?.copy(), annotations, asset?.copy())
    }

    override fun countAssets(): Int = if (asset != null) 1 else 0
    override fun listAssets(addToList: (AssetTag) -> Unit) {
        asset?.run(addToList)
    }

    override fun writeToParcel(out: Parcel?, flags: Int) {
        out?.writeParcelable(size, 0)
        out?.writeEnum(mapType)
        out?.writeParcelable(region, 0)
        out?.writeTypedList(annotations)
        out?.writeParcelable(asset, 0)
    }
}
