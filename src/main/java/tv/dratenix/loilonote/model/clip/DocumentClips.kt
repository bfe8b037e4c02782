/*
 * Keeps a document's clips in list order, plus an id-to-clip map built once at construction, so
 * clips can be found by position or by id. The map reflects the list as it was passed in, and when
 * ids repeat, the later clip wins. For parceling, the document id is written first and the clips
 * are wrapped in PortableClips; createFromParcel reads them back in the same order and rebuilds
 * the map.
 */
package tv.dratenix.loilonote.model.clip

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.util.ArrayMap
import tv.dratenix.loilonote.model.PortableClips

class DocumentClips(val id: Long, val clips: ArrayList<Clip>) : ParcelableClipStore {
    private val index = ArrayMap<String, Clip>()

    init {
        for (clip in clips) {
            index[clip.id] = clip
        }
    }

    override fun iterator() = clips.iterator()

    override val count get() = clips.size

    override fun isEmpty() = clips.isEmpty()

    override fun get(position: Int) = clips[position]

    /**
     * Returns null for an id that is not in the map.
     */
    override fun get(clipId: String) = index[clipId]

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)

        val portableClips = PortableClips(clips)
        dest?.writeParcelable(portableClips, 0)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<DocumentClips> {
            override fun createFromParcel(source: Parcel?): DocumentClips? {
                if (source == null) {
                    return null
                }

                val id = source.readLong()
                val portableClips =
                    source.readParcelable<PortableClips>(PortableClips::class.java.classLoader)

                return DocumentClips(id, portableClips.clips)
            }

            override fun newArray(size: Int) = arrayOfNulls<DocumentClips>(size)
        }
    }
}
