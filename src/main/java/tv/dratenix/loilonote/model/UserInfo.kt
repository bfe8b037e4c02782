/*
 * Pairs a UserTag with its changeable UserStatus and parcels both, writing the status as its enum
 * ordinal.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

/**
 * ユーザとその状態
 */
class UserInfo(val user: UserTag, var status: UserStatus) : Parcelable {
    override fun describeContents() = 0
    
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(user, 0)
        dest?.writeInt(status.ordinal)
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = object : Parcelable.Creator<UserInfo> {
            // Returns null if the parcel or the user is missing. The status is looked up by
            // ordinal, so it depends on UserStatus keeping its constant order.
            override fun createFromParcel(parcel: Parcel?): UserInfo? {
                parcel ?: return null
                val user = parcel.readParcelable<UserTag>(UserTag::class.java.classLoader) ?: return null
                return UserInfo(user, UserStatus.values()[parcel.readInt()])
            }
            override fun newArray(size: Int): Array<UserInfo?> = arrayOfNulls(size)
        }
    }
}
