/*
 * Clip content made of a solid color and a size; it renders as a solid-color layer and round-trips
 * through a Parcel. The color lives in an AtomicInteger, so reads and writes from different
 * threads see whole values. Each set also marks the attached DirtyState dirty, if there is one. It
 * references no assets, so listing adds nothing and the count is zero.
 */
package tv.dratenix.loilonote.model.clip

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.atomic.AtomicInteger
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.DirtyState
import tv.dratenix.loilonote.util.copy
import tv.dratenix.rendering.layers.SolidColorLayerContent

class ColorContent(override val size: PointF, color: Int) : Content, SolidColorLayerContent {
    /**
     * Uses the 640 by 480 DEFAULT_SIZE from the companion.
     */
    constructor(color: Int) : this(ColorContent.DEFAULT_SIZE, color)

    var dirtyState: DirtyState? = null

    private val _color = AtomicInteger(color)

    override fun getColor(): Int = _color.get()
        fun setColor(value: Int) {
            _color.set(value)
            dirtyState?.setDirty()
        }

    /**
     * The copy's dirtyState starts out null, because the constructor never sets it.
     */
    fun copy() = ColorContent(size.copy(), color)

    override fun describeContents() = 0

    /**
     * Writes the size and then the color; createFromParcel reads them back in that same order, so
     * the two must change together.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(size, 0)
        dest?.writeInt(color)
    }

    override fun listAssets(addToList: (AssetTag) -> Unit) {}

    override fun countAssets() = 0

    companion object {
        val DEFAULT_SIZE = PointF(640f, 480f)

        @JvmField val CREATOR = object : Parcelable.Creator<ColorContent> {
            override fun createFromParcel(source: Parcel?): ColorContent? {
                if (source == null) {
                    return null
                }

                val size =
                    source.readParcelable<PointF>(PointF::class.java.classLoader)!!
                val color = source.readInt()

                return ColorContent(size, color)
            }

            override fun newArray(size: Int) = arrayOfNulls<ColorContent>(size)
        }
    }
}
