/*
 * Carries a school id with an optional sign-in id and password through a Parcel, writing and
 * reading them in that order.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

class Credential(
	val schoolId: String,
	val signInId: String?,
	val password: String?
) : Parcelable {

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeString(schoolId)
		dest?.writeString(signInId)
		dest?.writeString(password)
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<Credential> =
			object : Parcelable.Creator<Credential> {

				override fun createFromParcel(source: Parcel?): Credential? {
					if (source == null) return null
					// A null school id reads back as an empty string, while the other two values
					// may stay null.
					val schoolId = source.readString() ?: ""
					return Credential(schoolId, source.readString(), source.readString())
				}

				override fun newArray(size: Int) = arrayOfNulls<Credential>(size)

			}

	}

}
