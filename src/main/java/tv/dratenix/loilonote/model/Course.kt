/*
 * Describes a course as a pairing of a user group and a subject, with archive and ownership flags,
 * and lets it cross a Parcel. Equality and hashing use id alone, so two courses with the same id
 * count as equal even if their names or flags differ.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

class Course(
	val id: Long,
	val userGroupId: Long,
	val userGroupName: String,
	val subjectId: Long,
	val subjectName: String,
	val isArchived: Boolean = false,
	val archivedYear: Int = 0,
	var isMyCourse: Boolean = true
) : Parcelable {

	override fun equals(other: Any?): Boolean = other?.let { (it as Course).id == id } == true

	override fun hashCode() = id.hashCode()

	override fun describeContents() = 0

	/**
	 * Fields go out in a different order from the constructor's parameters, which is why CREATOR
	 * first reads them into named locals before building the Course.
	 */
	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeLong(id)
		dest?.writeLong(subjectId)
		dest?.writeString(subjectName)
		dest?.writeLong(userGroupId)
		dest?.writeString(userGroupName)
		dest?.writeBoolean(isArchived)
		dest?.writeInt(archivedYear)
		dest?.writeBoolean(isMyCourse)
	}

	companion object {

		@JvmField
		val CREATOR = object : Parcelable.Creator<Course> {

			override fun createFromParcel(source: Parcel?): Course? =
				source?.let {
					// Parcel order: id, subject, user group, flags
					val id = it.readLong()
					val subjectId = it.readLong()
					// Null names read back as empty strings to satisfy the non-null constructor
					// parameters.
					val subjectName = it.readString() ?: ""
					val userGroupId = it.readLong()
					val userGroupName = it.readString() ?: ""
					Course(
						id,
						userGroupId,
						userGroupName,
						subjectId,
						subjectName,
						it.readBoolean(),
						it.readInt(),
						it.readBoolean()
					)
				}

			override fun newArray(size: Int): Array<Course?> = arrayOfNulls(size)

		}

	}
}
