/*
 * A parcelable document source built from an id, an author, and an optional attachment, annotator
 * and hide-author flag. promiseGetClips fetches the document's clips through the app's user
 * session; when an attachment exists, it stamps each clip with a page tag and masks other users'
 * authorship if hideAuthor is set. The title prefers the annotator's name over the author's.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import tv.dratenix.loilonote.document.DocumentSource
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.loilonote.model.clip.ParcelableClipStore
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseFail

class SimpleDocumentSource : DocumentSource {
  constructor(
    id: Long,
    author: UserTag,
    attachment: DocumentAttachment? = null,
    annotator: UserTag? = null,
    hideAuthor: Boolean = false
  ) {
    this.id = id
    this.author = author
    this.attachment = attachment
    this.annotator = annotator
    this.hideAuthor = hideAuthor
  }

  override val id: Long
  override fun promiseGetClips(context: Context): Promise<ParcelableClipStore> {
    // Without a session the promise fails at once with a SignedOutException whose
    // renewalTokenImpossible is false.
    val userSession = context.getDrateNixApp().userSession ?: return promiseFail(SignedOutException())

    val me = userSession.signedInUser.user.toTag()
    return userSession
      .promiseGetDocumentClips(id) { }
      .succeeded { params ->
        defer {
          // Without an attachment the clips are returned untouched, with no page tags.
          if (attachment != null) {
            for ((index, clip) in params.value.withIndex()) {
              // The list index becomes the page number, so clip 0 gets page 0. With hideAuthor, a
              // clip's author is cleared unless it is the current user, and the tag keeps the
              // document author only if that author is the current user. For example, if author
              // A's document is viewed by B, every tag is null and every clip not by B loses its
              // author.
              val tag = if (hideAuthor) {
                if (clip.author != me) {
                  clip.author = null
                }
                if (author != me) null else author
              } else {
                author
              }
              clip.documentPageTag = DocumentPageTag(id, index, tag, attachment)
            }
          }

          DocumentClips(id, params.value)
        }
      }
  }

  val author: UserTag

  override val documentTitle get() = annotator?.name ?: author.name

  val annotator: UserTag?
  val attachment: DocumentAttachment?
  val hideAuthor: Boolean

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Field order here must match createFromParcel: id, author, attachment, annotator, then the
   * flag.
   */
  override fun writeToParcel(dest: Parcel?, flags: Int) {
    dest?.writeLong(id)
    dest?.writeParcelable(author, 0)
    dest?.writeParcelable(attachment, 0)
    dest?.writeParcelable(annotator, 0)
    dest?.writeBoolean(hideAuthor)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<SimpleDocumentSource> {
      override fun createFromParcel(source: Parcel?): SimpleDocumentSource? {
        if (source == null) return null

        return SimpleDocumentSource(
          source.readLong(),
          source.readParcelable(UserTag::class.java.classLoader) ?: return null,
          source.readParcelable<DocumentAttachment>(DocumentAttachment::class.java.classLoader),
          source.readParcelable<UserTag>(UserTag::class.java.classLoader),
          source.readBoolean()
        )
      }

      override fun newArray(size: Int) = arrayOfNulls<SimpleDocumentSource?>(size)
    }
  }
}
