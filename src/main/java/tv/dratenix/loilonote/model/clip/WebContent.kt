/*
 * Holds a web clip's size, optional URI and optional thumbnail asset, and writes them to a Parcel
 * in a fixed order; the asset, when present, is the only asset it reports.
 */
package tv.dratenix.loilonote.model.clip

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.util.copy

class WebContent (
    override val size: PointF,
    val uri: String? = null,
    val asset: AssetTag? = null
) : Content {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WebContent> {
            // Fields are read in the same order that writeToParcel writes them, and a null parcel
            // yields null.
            override fun createFromParcel(source: Parcel?) = source?.run {
                WebContent(readParcelable<PointF>(PointF::class.java.classLoader), readString(),
                    readParcelable<AssetTag>(AssetTag::class.java.classLoader))
            }

            override fun newArray(size: Int) = arrayOfNulls<WebContent>(size)
        }
    }

    /**
     * Counts as empty when either the URI or the asset is missing, not only when both are.
     */
    fun isEmpty() = uri == null || asset == null

    override fun countAssets() = if (asset != null) 1 else 0

    override fun listAssets(addToList: (AssetTag) -> Unit) {
        asset?.let(addToList)
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(size, 0)
        dest?.writeString(uri)
        dest?.writeParcelable(asset, 0)
    }

    override fun describeContents() = 0

    fun copy() = WebContent(size.copy(), uri, asset?.copy())
}
