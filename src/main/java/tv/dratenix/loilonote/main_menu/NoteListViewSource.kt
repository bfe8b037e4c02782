/*
 * Keeps the in-memory list of note items for a list view, along with two status flags. Inserted
 * notes go to the front. Any id passed to removeById is remembered, so later insert and reset
 * calls skip that note. The flags follow the order invalidate, then notifyStartLoading (which
 * clears invalidated and sets loading), then notifyLoadFinished. Only the flags survive parceling;
 * items and removed ids start empty after restore.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.loilonote.util.RemoteFileNameUtils

class NoteListViewSource(
  isInvalidated: Boolean = false,
  isLoading: Boolean = false
): Parcelable {
  private val items = ArrayList<NoteListItem>()
  /**
   * This set is never cleared, so a removed note stays filtered out for the life of this object.
   */
  private val removedIds = HashSet<Long>()

  var isInvalidated = isInvalidated
    private set

  var isLoading = isLoading
    private set

  val size: Int
    get()= items.size

  fun getItemAt(itemIndex: Int) = items[itemIndex]

  fun getItemById(id: Long) = items.firstOrNull { it.tag.localId == id }

  fun insert(note: NoteTag) {
    if(removedIds.contains(note.localId)) return
    items.add(0, NoteListItem(note))
  }

  fun removeById(localId: Long) {
    items.removeAll { it.tag.localId == localId }
    removedIds.add(localId)
  }

  /**
   * Replaces all items, keeping the list's order and dropping any id in removedIds.
   */
  fun reset(list: List<NoteTag>) {
    items.clear()
    list.forEach {
      if(removedIds.contains(it.localId)) return@forEach
      items.add(NoteListItem(it))
    }
  }

  fun invalidate() {
    isInvalidated = true
  }

  fun notifyStartLoading() {
    isInvalidated = false
    isLoading = true
  }

  fun notifyLoadFinished() {
    isLoading = false
  }

  /**
   * Uniqueness is checked only against the titles of the items currently held.
   */
  fun makeUniqueNoteTitle(title: String): String {
    return RemoteFileNameUtils.toUniqueFileName(title, items.map { it.tag.title })
  }

  override fun describeContents() = 0

  /**
   * The two flags are written in the same order createFromParcel reads them back as constructor
   * arguments.
   */
  override fun writeToParcel(dest: Parcel?, flags: Int) {
    dest?.writeBoolean(isInvalidated)
    dest?.writeBoolean(isLoading)
  }

  companion object {
    @JvmField
    val CREATOR = object: Parcelable.Creator<NoteListViewSource> {
      override fun createFromParcel(source: Parcel?): NoteListViewSource? {
        source ?: return null
        return NoteListViewSource(
          source.readBoolean(),
          source.readBoolean()
        )
      }

      override fun newArray(size: Int) = arrayOfNulls<NoteListViewSource>(size)
    }
  }
}
