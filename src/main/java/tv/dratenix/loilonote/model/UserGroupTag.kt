/*
 * Keeps only the id, name and optional code of a user group, so it can be passed through a Parcel.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

/**
 * ユーザグループ用クラス
 *
 * UserGroupを見るのに必要な最小フィールドのみを保持します。
 */
class UserGroupTag(val id: Long, val name: String, val code: String? = null) : Parcelable {
    // Parcelable
    
    override fun describeContents(): Int = 0
    
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeString(name)
        dest?.writeString(code)
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserGroupTag> = object : Parcelable.Creator<UserGroupTag> {
            // Reads id, name and code in the order they were written. A null parcel gives null, a
            // missing name becomes an empty string, and code may stay null.
            override fun createFromParcel(parcel: Parcel?): UserGroupTag? {
                parcel ?: return null
                return UserGroupTag(parcel.readLong(), parcel.readString() ?: "", parcel.readString())
            }
            
            override fun newArray(size: Int): Array<UserGroupTag?> = arrayOfNulls(size)
        }
    }
}
