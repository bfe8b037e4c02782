/*
 * Pairs a shared document with its author and the users it is shared with, and makes the three
 * parcelable so they can be passed between Android components.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.document.DocumentSource

class TimelineShareEntry(
	val document: TimelineShareDocument,
	val author: UserTag,
	val sharedWith: MutableList<UserTag>
) : Parcelable
{
	override fun describeContents() = 0
	// Only the document id and author are carried into the result, and sharedWith is left out.
	fun toDocumentSource(): DocumentSource? = SimpleDocumentSource(document.id, author)

	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeParcelable(document, 0)
		dest?.writeParcelable(author, 0)
		dest?.writeTypedList(sharedWith)
	}

	companion object
	{
		@JvmField val CREATOR = object : Parcelable.Creator<TimelineShareEntry>
		{
			// Reads document, author, then the typed list, in the order writeToParcel wrote them.
			// A null parcel falls back to default-constructed objects and an empty list.
			override fun createFromParcel(source: Parcel?) = TimelineShareEntry(
				source?.readParcelable(TimelineShareDocument::class.java.classLoader) ?: TimelineShareDocument(),
				source?.readParcelable(UserTag::class.java.classLoader) ?: UserTag(),
				ArrayList<UserTag>().apply{
					source?.readTypedList(this, UserTag.CREATOR)
				}
			)
			override fun newArray(size: Int) = arrayOfNulls<TimelineShareEntry?>(size)
		}
	}
}
