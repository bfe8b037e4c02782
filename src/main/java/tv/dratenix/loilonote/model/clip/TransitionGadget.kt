/*
 * Pairs a start and an end TransitionFrame. Both default to a fresh default frame, and the pair is
 * carried through a Parcel by nesting each frame as its own Parcelable.
 */
package tv.dratenix.loilonote.model.clip

import android.os.Parcel
import android.os.Parcelable

data class TransitionGadget(
    var start: TransitionFrame = TransitionFrame(),
    var end: TransitionFrame = TransitionFrame()
): Parcelable {
    companion object {
        @JvmField val CREATOR = object: Parcelable.Creator<TransitionGadget> {
            override fun createFromParcel(src: Parcel?): TransitionGadget? {
                return src?.run {
                    TransitionGadget(
                        readParcelable(TransitionFrame::class.java.classLoader),
                        readParcelable(TransitionFrame::class.java.classLoader)
                    )
                }
            }

            override fun newArray(size: Int): Array<out TransitionGadget?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.run {
            // Each frame is written with its class name, which is why the reader needs a class
            // loader.
            writeParcelable(start, 0)
            writeParcelable(end, 0)
        }
    }

    override fun describeContents(): Int = 0
}
