/*
 * Bundles, for one user group and one subject name, the subjects listed as others and those listed
 * as mine, so the group can travel in a Parcel. The writer emits the user group, the name, the
 * others list, then the mine list. CREATOR reads them back in that same order, using each element
 * type's own CREATOR.
 */
package tv.dratenix.loilonote.session

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import tv.dratenix.loilonote.model.UserGroupTag

class SameNameSubjects(
        val userGroup: UserGroupTag,
        val subjectName: String,
        val others: ArrayList<OtherTeachersSubject>,
        val mine: ArrayList<MySubject>
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * A null dest writes nothing. The user group is nested with flags 0.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(userGroup, 0)
        dest?.writeString(subjectName)
        dest?.writeTypedList(others)
        dest?.writeTypedList(mine)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SameNameSubjects> = object : Parcelable.Creator<SameNameSubjects> {

            override fun createFromParcel(source: Parcel?): SameNameSubjects? {
                if (source == null) {
                    return null
                }
                // Reads must follow the write order exactly, because a mismatch would shift every
                // later field.
                return SameNameSubjects(
                        source.readParcelable(UserGroupTag::class.java.classLoader),
                        source.readString(),
                        source.createTypedArrayList(OtherTeachersSubject.CREATOR),
                        source.createTypedArrayList(MySubject.CREATOR)
                )
            }

            override fun newArray(size: Int): Array<SameNameSubjects?> = arrayOfNulls(size)

        }
    }

}
