/*
 * Describes a drawn canvas by its size and an optional asset tag, parceled as the size and then
 * the asset. getCanvasSize scales the content size so that its shorter side becomes 768 while the
 * aspect ratio is kept. When that shorter side is almost zero, the display's shorter side is used
 * as the divisor instead. fromContentSize builds a gadget with that canvas size and no asset.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.util.copy
import tv.dratenix.loilonote.util.getDisplaySizeF
import tv.dratenix.utils.Math2D

class DrawnGadget(val size: PointF, val asset: AssetTag?) : Parcelable {
    fun copy() = DrawnGadget(size.copy(), asset?.copy())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(size, 0)
        dest?.writeParcelable(asset, 0)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<DrawnGadget> {
            override fun createFromParcel(source: Parcel?): DrawnGadget? {
                if (source == null) {
                    return null
                }

                val size: PointF = source.readParcelable<PointF>(PointF::class.java.classLoader)
                val asset = source.readParcelable<AssetTag>(AssetTag::class.java.classLoader)

                return DrawnGadget(size, asset)
            }

            override fun newArray(size: Int) = arrayOfNulls<DrawnGadget>(size)
        }

        @JvmStatic
        fun getCanvasSize(context: Context, contentSize: PointF): PointF {
            // Falls back to the display size when the content has no usable size
            val minSize = Math.min(contentSize.x, contentSize.y).let {
                // With 0x500 content and a display whose shorter side is 1080, the scale is
                // 768/1080, and the canvas becomes 0 by about 356.
                if (!Math2D.isAlmostZero(it))
                    it
                else
                    context.getDisplaySizeF(true).let { displaySize ->
                        Math.min(displaySize.x, displaySize.y)
                    }
            }
            val baseResolution = 768f

            // For 1280x720 content, the shorter side is 720 and the scale is 768/720, about 1.067,
            // which gives roughly 1365x768.
            val scale = baseResolution / minSize
            return PointF(contentSize.x * scale, contentSize.y * scale)
        }

        @JvmStatic
        fun fromContentSize(context: Context, contentSize: PointF) =
            getCanvasSize(context, contentSize).let { canvasSize ->
                DrawnGadget(canvasSize, null)
            }
    }
}
