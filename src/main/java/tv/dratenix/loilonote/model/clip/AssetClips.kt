/*
 * Keeps an ordered list of clips together with a map from clip id to clip, so lookups by position
 * use the list and lookups by id use the map. For parceling, the list is wrapped in a
 * PortableClips, and CREATOR builds a new AssetClips from the list it reads back, which rebuilds
 * the map.
 */
package tv.dratenix.loilonote.model.clip

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.util.ArrayMap
import kotlin.jvm.JvmField
import tv.dratenix.loilonote.model.PortableClips

class AssetClips(val clips: ArrayList<Clip>): ParcelableClipStore {

  /**
   * Filled once from clips at construction; if two clips share an id, the later one in the list
   * replaces the earlier one.
   */
  private val index: ArrayMap<String, Clip> = ArrayMap<String, Clip>()
      .apply {
        for (clip in clips) {
          put(clip.id, clip)
        }
      }

  override fun iterator(): Iterator<Clip> = clips.iterator()

  override val count get() = clips.size

  override fun isEmpty() = clips.isEmpty()

  override fun get(position: Int): Clip = clips[position]

  override fun get(clipId: String): Clip? = index[clipId]

  override fun writeToParcel(dest: Parcel?, flags: Int)  {
    val portableClips = PortableClips(clips)
    dest?.writeParcelable(portableClips, 0)
  }

  override fun describeContents() = 0

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<AssetClips> {
      override fun createFromParcel(source: Parcel?): AssetClips? {
        if (source == null) return null
        val clips = source.readParcelable<PortableClips>(PortableClips::class.java.classLoader)!!
        return AssetClips(clips.clips)
      }

      override fun newArray(size: Int): Array<AssetClips?> = arrayOfNulls(size)
    }
  }

}
