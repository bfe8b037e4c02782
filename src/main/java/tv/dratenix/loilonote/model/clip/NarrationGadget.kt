/*
 * Holds a narration's start time in microseconds and an optional asset tag, and supports copying
 * and Android Parcel transport.
 */
package tv.dratenix.loilonote.model.clip

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.model.AssetTag

class NarrationGadget(val startTimeUs: Long, val asset: AssetTag?): Parcelable {
    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR = object: Parcelable.Creator<NarrationGadget> {
            override fun createFromParcel(source: Parcel?): NarrationGadget? {
                if (source == null) return null
                // Fields are read in the same order writeToParcel writes them. A null parcel
                // yields null.
                return NarrationGadget(
                    startTimeUs = source.readLong(),
                    asset = source.readParcelable<AssetTag?>(AssetTag::class.java.classLoader)
                )
            }
            override fun newArray(size: Int): Array<NarrationGadget?> = arrayOfNulls(size)
        }
    }

    /**
     * The result is a new object, so NarrationFileAdapter's reference check treats it as a
     * different narration.
     */
    fun copy(): NarrationGadget = NarrationGadget(this.startTimeUs, this.asset?.copy())

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(this.startTimeUs)
        // The asset is written with flags 0, whatever flags were passed in.
        dest?.writeParcelable(this.asset, 0)
    }

    override fun describeContents(): Int = 0
}
