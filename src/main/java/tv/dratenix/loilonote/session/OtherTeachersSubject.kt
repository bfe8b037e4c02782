/*
 * Carries one subject tag together with its courses and teachers across Android parcels, so it can
 * be passed between components. writeToParcel and CREATOR work as a pair. The writer emits the
 * subject, then the course list, then the teacher list, and the reader rebuilds the object by
 * consuming exactly that order.
 */
package tv.dratenix.loilonote.session

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SubjectTag
import tv.dratenix.loilonote.model.UserTag

class OtherTeachersSubject(
        val subject: SubjectTag,
        val courses: ArrayList<Course>,
        val teachers: ArrayList<UserTag>
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Writes nothing when dest is null. The flags argument is not forwarded, and the nested
     * subject is written with flags 0.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(subject, 0)
        dest?.writeTypedList(courses)
        dest?.writeTypedList(teachers)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OtherTeachersSubject> = object : Parcelable.Creator<OtherTeachersSubject> {

            override fun createFromParcel(source: Parcel?): OtherTeachersSubject? {
                if (source == null) {
                    return null
                }
                // Argument order must mirror writeToParcel, because parcel values are read back in
                // sequence without field names.
                return OtherTeachersSubject(
                        source.readParcelable(SubjectTag::class.java.classLoader),
                        source.createTypedArrayList(Course.CREATOR),
                        source.createTypedArrayList(UserTag.CREATOR)
                )
            }

            override fun newArray(size: Int): Array<OtherTeachersSubject?> = arrayOfNulls(size)

        }
    }
}
