/*
 * Describes picture content as a size plus an optional asset. writeToParcel writes both to a
 * Parcel, and CREATOR reads them back in the same order.
 */
package tv.dratenix.loilonote.model.clip

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.util.copy

class PictureContent(override val size: PointF, val asset: AssetTag?) : Content {

    /**
     * Reports one asset when present, else zero, which matches what listAssets passes to its
     * callback.
     */
    override fun countAssets() = if (asset != null) 1 else 0

    override fun listAssets(addToList: (assetId: AssetTag) -> Unit) {
        asset?.also(addToList)
    }

    fun copy(): PictureContent {
        return PictureContent(size.copy(), asset?.let { it.copy() })
    }

    /**
     * The write order, size then asset, must match the read order in createFromParcel, and a null
     * dest writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(size, 0)
        dest?.writeParcelable(asset, 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PictureContent> {
            // Returns null when the source Parcel is null.
            override fun createFromParcel(source: Parcel?) = source?.run {
                PictureContent(
                    readParcelable(PointF::class.java.classLoader),
                    readParcelable(AssetTag::class.java.classLoader)
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<PictureContent>(size)
        }
    }
}
