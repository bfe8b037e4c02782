/*
 * Wraps a NoteTag as a Parcelable list entry whose tag can be swapped in place through replaceTag.
 * Parceling writes and reads only that tag.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.model.NoteTag

class NoteListItem(tag: NoteTag) : Parcelable {
    var tag: NoteTag = tag; private set
    fun replaceTag(tag: NoteTag) {
        this.tag = tag
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        if (dest != null) {
            // Nothing is written when dest is null.
            dest.writeParcelable(tag, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NoteListItem> = object : Parcelable.Creator<NoteListItem> {
            override fun createFromParcel(source: Parcel?): NoteListItem? {
                return source?.let {
                    // The NoteTag class loader is needed to rebuild the tag; a null source yields
                    // a null item.
                    val tag = source.readParcelable<NoteTag>(NoteTag::class.java.classLoader)
                    NoteListItem(tag)
                }
            }

            override fun newArray(size: Int): Array<NoteListItem?> {
                return arrayOfNulls(size)
            }
        }

    }
}
