/*
 * Parcelable clip content that has a size and can list and count the assets it references.
 */
package tv.dratenix.loilonote.model.clip

import android.graphics.PointF
import android.os.Parcelable
import tv.dratenix.loilonote.model.AssetTag

interface Content : Parcelable {
    val size: PointF

    fun listAssets(addToList: (AssetTag) -> Unit)

    fun countAssets(): Int
}
