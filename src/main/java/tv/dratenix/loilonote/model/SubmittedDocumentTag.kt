/*
 * Parcelable description of one submitted document: its id, page count, author, timestamp and new
 * flag, plus an optional direct URL, thumbnail URLs and reply state. The optional fields default
 * to null, so a tag can be built from the core fields alone. A null destination parcel writes
 * nothing, and a null source parcel yields null.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.readDate
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.loilonote.util.writeDate

class SubmittedDocumentTag(
    val id: Long,
    val pageCount: Int,
    val author: UserTag,
    val timestamp: Date?,
    val newSubmitted: Boolean,
    val directUrl: String? = null,
    val directDocumentThumbnailUrls: DocumentThumbnailUrls? = null,
    val directAnnotationThumbnailUrls: DocumentThumbnailUrls? = null,
    val replyState: SubmissionReplyState? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * This field order is the wire format. createFromParcel must read in exactly this order, with
     * the document thumbnails before the annotation thumbnails.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeInt(pageCount)
        dest?.writeParcelable(author, 0)
        dest?.writeDate(timestamp)
        dest?.writeBoolean(newSubmitted)
        dest?.writeString(directUrl)
        dest?.writeParcelable(directDocumentThumbnailUrls, 0)
        dest?.writeParcelable(directAnnotationThumbnailUrls, 0)
        dest?.writeParcelable(replyState, 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SubmittedDocumentTag> {
            override fun createFromParcel(source: Parcel?): SubmittedDocumentTag? {
                if (source == null) return null
                // A missing author makes the whole read return null rather than build a tag.
                return SubmittedDocumentTag(
                    source.readLong(),
                    source.readInt(),
                    source.readParcelable(UserTag::class.java.classLoader) ?: return null,
                    source.readDate(),
                    source.readBoolean(),
                    source.readString(),
                    source.readParcelable(DocumentThumbnailUrls::class.java.classLoader),
                    source.readParcelable(DocumentThumbnailUrls::class.java.classLoader),
                    source.readParcelable(SubmissionReplyState::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<out SubmittedDocumentTag?> {
                return arrayOfNulls(size)
            }
        }
    }
}
