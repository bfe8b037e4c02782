/*
 * Carries one user's readiness as a screen receiver through an Android Parcel. writeToParcel and
 * CREATOR must keep the same field order: user id, user info, then the nullable ready flag.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import tv.dratenix.loilonote.util.readNullableBoolean
import tv.dratenix.loilonote.util.writeNullableBoolean

class ScreenReceiverReadyStatus(val userId: Long, var userInfo: UserInfo?, var isReadied: Boolean?) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * A null destination skips every write at once, so nothing is written and nothing fails.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(userId)
        dest?.writeParcelable(userInfo, 0)
        dest?.writeNullableBoolean(isReadied)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ScreenReceiverReadyStatus> {
            // Reads fields in the order writeToParcel wrote them, and returns null when no parcel
            // is given.
            override fun createFromParcel(source: Parcel?): ScreenReceiverReadyStatus? {
                if (source == null) return null

                return ScreenReceiverReadyStatus(
                    source.readLong(),
                    source.readParcelable<UserInfo>(UserInfo::class.java.classLoader),
                    source.readNullableBoolean()
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<ScreenReceiverReadyStatus?>(size)

        }
    }
}
