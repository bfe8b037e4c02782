package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

import tv.dratenix.loilonote.document.DocumentSource
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

/**
 * 提出箱提出エントリ
 */
class TimelineSubmissionEntry: Parcelable {
    val document: TimelineSubmissionDocument
    val author: UserTag
    val submissionNumber: Long
    val submissionMessage: String
    val hideAuthor: Boolean
    val commentSnapshotId: Long
    
    constructor(document: TimelineSubmissionDocument, author: UserTag, submissionNumber: Long, submissionMessage: String, hideAuthor: Boolean, commentSnapshotId: Long) {
        this.document = document
        this.author = author
        this.submissionNumber = submissionNumber
        this.submissionMessage = submissionMessage
        this.hideAuthor = hideAuthor
        this.commentSnapshotId = commentSnapshotId
    }
    
    /**
     * Only the document id is passed on, not the whole document, and the attachment is taken at
     * commentSnapshotId.
     */
    fun toDocumentSource(): DocumentSource = SimpleDocumentSource(document.id, author, DocumentAttachment.snapshotAt(commentSnapshotId))
    
    /* Parcelable */
    
    override fun describeContents() = 0
    
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(document, 0)
        dest?.writeParcelable(author, 0)
        dest?.writeLong(submissionNumber)
        dest?.writeString(submissionMessage)
        dest?.writeBoolean(hideAuthor)
        dest?.writeLong(commentSnapshotId)
    }
    
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TimelineSubmissionEntry> {
            // Reads the fields in the order writeToParcel wrote them. A null parcel yields an
            // empty UserTag, zero numbers, an empty message and hideAuthor set to true.
            override fun createFromParcel(source: Parcel?): TimelineSubmissionEntry = TimelineSubmissionEntry(
                    source?.readParcelable<TimelineSubmissionDocument>(TimelineSubmissionDocument::class.java.classLoader) ?: TimelineSubmissionDocument(),
                    source?.readParcelable<UserTag>(UserTag::class.java.classLoader) ?: UserTag(),
                    source?.readLong() ?: 0L,
                    source?.readString().orEmpty(),
                    source?.readBoolean() ?: true,
                    source?.readLong() ?: 0L
            )
            override fun newArray(size: Int) = arrayOfNulls<TimelineSubmissionEntry?>(size)
        }
    }
}
