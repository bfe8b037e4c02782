/*
 * Carries course details across a Parcel. writeToParcel and createFromParcel must keep the same
 * field order, because Parcel fields carry no names.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

class PortableCourseInfo(
		val subjectName: String,
		val userGroupName: String,
		val userGroupCode: String?,
		val teachers: List<UserTag>,
		val students: List<UserTag>,
		val materialBoxRoot: MaterialBoxRoot?,
		val isTunnelEnabled: Boolean,
		val isScreenLocked: Boolean
) : Parcelable {
	override fun writeToParcel(out: Parcel?, flags: Int) {
		out?.writeString(subjectName)
		out?.writeString(userGroupName)
		// A null code is written as null, and it reads back as null.
		out?.writeString(userGroupCode)
		out?.writeTypedList(teachers)
		out?.writeTypedList(students)
		// A null root is allowed here and reads back as null.
		out?.writeParcelable(materialBoxRoot, 0)
		out?.writeBoolean(isTunnelEnabled)
		out?.writeBoolean(isScreenLocked)
	}

	override fun describeContents(): Int = 0

	companion object {
		@JvmField val CREATOR = object : Parcelable.Creator<PortableCourseInfo> {

			override fun createFromParcel(source: Parcel?): PortableCourseInfo? {
				return source?.let {
					// A null subject or group name reads back as an empty string, so a missing
					// name is never null after a round trip.
					PortableCourseInfo(
							source.readString() ?: "",
							source.readString() ?: "",
							source.readString(),
							mutableListOf<UserTag>().apply { source.readTypedList(this, UserTag.CREATOR) },
							mutableListOf<UserTag>().apply { source.readTypedList(this, UserTag.CREATOR) },
							source.readParcelable(MaterialBoxRoot::class.java.classLoader),
							source.readBoolean(),
							source.readBoolean()
					)
				}
			}

			override fun newArray(size: Int): Array<PortableCourseInfo?> = arrayOfNulls(size)
		}
	}
}
