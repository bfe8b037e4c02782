/*
 * Holds a list of ArchivedCourses together with two flags, isInvalidated and isLoading, that only
 * its own methods can change, and writes all three to a Parcel. notifyStartLoading clears
 * isInvalidated and sets isLoading, notifyLoadFinished sets isInvalidated and clears isLoading,
 * and invalidate only sets isInvalidated. The parcel holds the list first, then isInvalidated,
 * then isLoading, and CREATOR reads them back in that same order into the constructor.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

class ArchivedYearListSource(
    private val items: ArrayList<ArchivedCourses> = arrayListOf(),
    isInvalidated: Boolean = false,
    isLoading: Boolean = false
) : Parcelable {

    var isInvalidated: Boolean = isInvalidated
        private set

    var isLoading: Boolean = isLoading
        private set

    fun invalidate() {
        isInvalidated = true
    }

    fun notifyStartLoading() {
        isInvalidated = false
        isLoading = true
    }

    fun notifyLoadFinished() {
        isInvalidated = true
        isLoading = false
    }

    val size: Int get() = items.size

    /**
     * Replaces the whole contents rather than appending.
     */
    fun reset(list: List<ArchivedCourses>) {
        items.clear()
        items.addAll(list)
    }

    /**
     * Returns null instead of throwing past the end: with 3 items, position 3 gives null.
     */
    fun getItemAt(position: Int): ArchivedCourses? {
        if (items.isEmpty()) {
            return null
        }

        if (items.size <= position) {
            return null
        }

        return items[position]
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeTypedList(items)
        dest?.writeBoolean(isInvalidated)
        dest?.writeBoolean(isLoading)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ArchivedYearListSource> = object : Parcelable.Creator<ArchivedYearListSource> {
            // A null parcel yields null rather than an empty source.
            override fun createFromParcel(source: Parcel?): ArchivedYearListSource? {
                if (source == null) {
                    return null
                }
                return ArchivedYearListSource(
                    source.createTypedArrayList(ArchivedCourses.CREATOR),
                    source.readBoolean(),
                    source.readBoolean()
                )
            }

            override fun newArray(size: Int): Array<ArchivedYearListSource?> = arrayOfNulls(size)
        }
    }
}
