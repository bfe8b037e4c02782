/*
 * Bundles a year with its list of courses so the pair can travel through an Android Parcel;
 * writeToParcel and CREATOR must handle the same fields in the same order.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

class ArchivedCourses(
	val year: Int,
	val courses: ArrayList<Course>
) : Parcelable {

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeInt(year)
		dest?.writeTypedList(courses)
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<ArchivedCourses> =
			object : Parcelable.Creator<ArchivedCourses> {

				override fun createFromParcel(source: Parcel?): ArchivedCourses? {
					if (source == null) return null
					val year = source.readInt()
					// A missing list reads back as an empty list, so courses is never null after
					// unparceling.
					val courses = source.createTypedArrayList(Course.CREATOR) ?: arrayListOf()
					return ArchivedCourses(year, courses)
				}

				override fun newArray(size: Int) = arrayOfNulls<ArchivedCourses>(size)

			}

	}

}
