/*
 * Identifies one page of a document, with an optional author and the attachment version, and
 * passes them through a Parcel. Fields are written as id, page index, author, then attachment, and
 * createFromParcel reads them back in that same order, so changing only one side misreads every
 * field after it.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

class DocumentPageTag(
	val documentId: Long,
	val pageIndex: Int,
	private val author: UserTag?,
	val attachment: DocumentAttachment
): Parcelable {

	fun getAuthor() = author

	override fun describeContents(): Int = 0

	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeLong(documentId)
		dest?.writeInt(pageIndex)
		// A null author is written as a null entry, which readParcelable returns as null.
		dest?.writeParcelable(author, 0)
		dest?.writeParcelable(attachment, 0)
	}

	companion object {
		@JvmField val CREATOR = object: Parcelable.Creator<DocumentPageTag> {
			override fun createFromParcel(source: Parcel?): DocumentPageTag? {
				if (source == null) {
					return null
				}

				val docId = source.readLong()
				val pageIndex = source.readInt()
				val author = source.readParcelable<UserTag?>(UserTag::class.java.classLoader)
				val attachment = source.readParcelable<DocumentAttachment>(DocumentAttachment::class.java.classLoader)

				return DocumentPageTag(docId, pageIndex, author, attachment)
			}
			override fun newArray(size: Int): Array<DocumentPageTag?> = arrayOfNulls(size)
		}
	}
}
