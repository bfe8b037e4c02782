/*
 * Identifies one page of a document together with an author id and an order value, and carries
 * these four values through a Parcel; CREATOR reads them back in the order writeToParcel writes
 * them (long, int, long, int).
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

class ComparisonDocumentTag(
	val documentId: Long,
	val pageIndex: Int,
	val authorId: Long,
	val order: Int
) : Parcelable {

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeLong(documentId)
		dest?.writeInt(pageIndex)
		dest?.writeLong(authorId)
		dest?.writeInt(order)
	}

	companion object {

		@JvmField
		val CREATOR = object : Parcelable.Creator<ComparisonDocumentTag> {

			// A null parcel yields null instead of a tag.
			override fun createFromParcel(source: Parcel?): ComparisonDocumentTag? =
				source?.let {
					ComparisonDocumentTag(
						it.readLong(),
						it.readInt(),
						it.readLong(),
						it.readInt()
					)
				}

			override fun newArray(size: Int): Array<ComparisonDocumentTag?> = arrayOfNulls(size)

		}

	}

}
