/*
 * Describes one PDF page as content with a size, an optional asset and a page index. writeToParcel
 * writes these three fields in a fixed order, and CREATOR reads them back in that same order.
 */
package tv.dratenix.loilonote.model.clip

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.util.copy

class PdfContent(
    override val size: PointF,
    val asset: AssetTag?,
    val pageIndex: Int,
) : Content {

    /**
     * Reports one asset when present, else zero, which matches what listAssets passes to its
     * callback.
     */
    override fun countAssets() = if (asset != null) 1 else 0

    override fun listAssets(addToList: (assetId: AssetTag) -> Unit) {
        asset?.also(addToList)
    }

    fun copy(): PdfContent {
        return PdfContent(size.copy(), asset?.let { it.copy() }, pageIndex)
    }

    /**
     * With a null dest nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(size, 0)
        dest?.writeParcelable(asset, 0)
        dest?.writeInt(pageIndex)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PdfContent> {
            // Returns null for a null source, and reads size, asset, then page index; a missing
            // size makes the !! throw.
            override fun createFromParcel(source: Parcel?) = source?.run {
                PdfContent(
                    readParcelable(PointF::class.java.classLoader)!!,
                    readParcelable(AssetTag::class.java.classLoader),
                    readInt()
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<PdfContent>(size)
        }
    }
}
