/*
 * Bundles a subject tag with its courses as a Parcelable. writeToParcel writes the subject before
 * the course list, and CREATOR reads them back in that same order. Changing either side alone
 * would corrupt the data it reads.
 */
package tv.dratenix.loilonote.session

import android.os.Parcel
import android.os.Parcelable

import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SubjectTag

class MySubject(val subject: SubjectTag, val courses: List<Course>) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(subject, 0)
        dest?.writeTypedList(courses)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MySubject> {

            override fun createFromParcel(source: Parcel?): MySubject? {
                // A null source gives a null object rather than an exception.
                if (source == null) return null

                val subject = source.readParcelable<SubjectTag>(SubjectTag::class.java.classLoader)
                val courses = source.createTypedArrayList(Course.CREATOR)
                return MySubject(subject, courses)
            }

            override fun newArray(size: Int): Array<MySubject?> {
                return arrayOfNulls(size)
            }
        }
    }

}
