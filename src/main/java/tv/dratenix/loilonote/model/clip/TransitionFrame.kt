/*
 * Immutable triple of center coordinates and scale with Parcelable support. The defaults (0.5,
 * 0.5, 1.0) are used when no values are given.
 */
package tv.dratenix.loilonote.model.clip

import android.os.Parcel
import android.os.Parcelable

data class TransitionFrame(
    val centerX: Double = 0.5,
    val centerY: Double = 0.5,
    val scale: Double = 1.0
): Parcelable {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<TransitionFrame> {
            override fun createFromParcel(src: Parcel?): TransitionFrame? {
                return src?.run {
                    TransitionFrame(readDouble(), readDouble(), readDouble())
                }
            }

            override fun newArray(size: Int): Array<out TransitionFrame?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.run {
            // createFromParcel reads the three doubles positionally, so this write order must stay
            // centerX, centerY, scale.
            writeDouble(centerX)
            writeDouble(centerY)
            writeDouble(scale)
        }
    }

    override fun describeContents(): Int = 0
}
