package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.document.DocumentSource
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

class TimelineReplyEntry(
  val author: UserTag,
  val commentSnapshotId: Long,
  val repliedDocument: RepliedDocument,
  val submissionNumber: Long,
  val submissionMessage: String,
  val hideAuthor: Boolean
) : Parcelable {

  companion object {
    @JvmField val CREATOR = object : Parcelable.Creator<TimelineReplyEntry> {
      // Arguments are read positionally, matching writeToParcel below; with a null source each
      // field falls back to a default, and hideAuthor then defaults to true, unlike the false
      // default of hasOffset in TimelineOnApi12Entry.
      override fun createFromParcel(source: Parcel?) = TimelineReplyEntry(
        source?.readParcelable<UserTag>(UserTag::class.java.classLoader) ?: UserTag(),
        source?.readLong() ?: 0L,
        source?.readParcelable<RepliedDocument>(RepliedDocument::class.java.classLoader) ?: RepliedDocument(),
        source?.readLong() ?: 0L,
        source?.readString() ?: "",
        source?.readBoolean() ?: true
      )

      override fun newArray(size: Int) = arrayOfNulls<TimelineReplyEntry>(size)
    }
  }

  class RepliedDocument(
    val document: TimelineSubmissionDocument,
    val author: UserTag
  ) : Parcelable {

    /**
     * Gives the empty fallback that the outer createFromParcel uses when no RepliedDocument can be
     * read.
     */
    constructor() : this(TimelineSubmissionDocument(), UserTag())

    companion object {
      @JvmField val CREATOR = object : Parcelable.Creator<RepliedDocument> {
        override fun createFromParcel(source: Parcel?) = RepliedDocument(
          source?.readParcelable<TimelineSubmissionDocument>(TimelineSubmissionDocument::class.java.classLoader)
            ?: TimelineSubmissionDocument(),
          source?.readParcelable<UserTag>(UserTag::class.java.classLoader) ?: UserTag()
        )

        override fun newArray(size: Int) = arrayOfNulls<RepliedDocument>(size)
      }
    }

    override fun describeContents() = 0

    /**
     * The document is written before its author, the same order createFromParcel reads them.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
      dest?.writeParcelable(document, 0)
      dest?.writeParcelable(author, 0)
    }
  }

  /**
   * Takes the document id and author from repliedDocument, builds the attachment with
   * DocumentAttachment.snapshotAt(commentSnapshotId), then adds the reply's own author and
   * hideAuthor.
   */
  fun toDocumentSource(): DocumentSource? = SimpleDocumentSource(
    repliedDocument.document.id,
    repliedDocument.author,
    DocumentAttachment.snapshotAt(commentSnapshotId),
    author,
    hideAuthor
  )

  override fun describeContents() = 0

  /**
   * Write order must stay in step with createFromParcel: author, snapshot id, replied document,
   * submission number, message, hideAuthor.
   */
  override fun writeToParcel(dest: Parcel?, flags: Int) {
    dest?.writeParcelable(author, 0)
    dest?.writeLong(commentSnapshotId)
    dest?.writeParcelable(repliedDocument, 0)
    dest?.writeLong(submissionNumber)
    dest?.writeString(submissionMessage)
    dest?.writeBoolean(hideAuthor)
  }
}
