/*
 * Carries a note's server, author, id, title, course and clips across a Parcel, writing and
 * reading the fields in one fixed order.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.napis.ServerIdentity

class PortableNoteInfo(
		val server: ServerIdentity,
		val author: UserTag,
		val noteId: Long,
		val noteTitle: String,
		val course: Course,
		val portableClips: PortableClips
) : Parcelable {
	override fun writeToParcel(out: Parcel?, flags: Int) {
		out?.writeParcelable(server, 0)
		out?.writeParcelable(author, 0)
		out?.writeLong(noteId)
		out?.writeString(noteTitle)
		out?.writeParcelable(course, 0)
		out?.writeParcelable(portableClips, 0)
	}

	override fun describeContents(): Int = 0

	companion object {
		@JvmField val CREATOR = object : Parcelable.Creator<PortableNoteInfo> {
			override fun createFromParcel(source: Parcel?): PortableNoteInfo? {
				// If the server, author, course or clips was written as null, the !! on that field
				// throws during the read. A null title becomes an empty string.
				return source?.let { PortableNoteInfo(
						source.readParcelable(ServerIdentity::class.java.classLoader)!!,
						source.readParcelable(UserTag::class.java.classLoader)!!,
						source.readLong(),
						source.readString() ?: "",
						source.readParcelable(Course::class.java.classLoader)!!,
						source.readParcelable(PortableClips::class.java.classLoader)!!
						) }
			}

			override fun newArray(size: Int): Array<PortableNoteInfo?> = arrayOfNulls(size)

		}
	}
}
