/*
 * Describes a parcelable document, identified by id and title, whose clips load asynchronously
 * through a promise.
 */
package tv.dratenix.loilonote.document

import android.content.Context
import android.os.Parcelable

import tv.dratenix.loilonote.model.clip.ParcelableClipStore
import tv.dratenix.promise.Promise

interface DocumentSource: Parcelable {
  val id: Long
  val documentTitle: String

  fun promiseGetClips(context: Context): Promise<ParcelableClipStore>
}
