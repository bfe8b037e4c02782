/*
 * A lightweight user reference that can be parcelled, with the teacher flag stored as a role
 * number. An id of 0, which is the default, marks an empty tag.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

data class UserTag(val id: Long = 0, val name: String = "", val signInId: String? = null, val isTeacher: Boolean? = null): Parcelable {
    constructor(source: Parcel?) : this(
            source?.readLong() ?: 0,
            source?.readString().orEmpty()
    )
    
    fun isEmpty() = id == 0L
    
    override fun describeContents() = 0
    
    /**
     * The written order of id, name, signInId and role must match the reads in CREATOR.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeString(name)
        dest?.writeString(signInId)
        dest?.writeInt(toRollInt(isTeacher))
    }
    
    companion object {
        val ROLL_UNKNOWN = 0
        val ROLL_STUDENT = 1
        val ROLL_TEACHER = 2
        
        /**
         * Maps null to 0, true to 2 and false to 1. fromRollInt reverses this and turns any other
         * number, such as 0 or 5, into null.
         */
        fun toRollInt(isTeacher: Boolean?): Int = when (isTeacher) {
            null -> ROLL_UNKNOWN
            true -> ROLL_TEACHER
            false -> ROLL_STUDENT
        }
        
        fun fromRollInt(roll: Int): Boolean? = when (roll) {
            ROLL_TEACHER -> true
            ROLL_STUDENT -> false
            else -> null
        }
        
        @JvmField
        val CREATOR = object: Parcelable.Creator<UserTag> {
            // A null parcel gives id 0 and an empty name, so the resulting tag is empty.
            override fun createFromParcel(source: Parcel?)
                    = UserTag(
                    source?.readLong() ?: 0,
                    source?.readString().orEmpty(),
                    source?.readString(),
                    fromRollInt(source?.readInt() ?: 0)
            )
            
            override fun newArray(size: Int) = arrayOfNulls<UserTag?>(size)
        }
    }
}
