/*
 * Pairs a numeric ID with server URLs and makes the pair Parcelable. Only the ID and frontendUrl
 * are written; reading rebuilds the other URLs from frontendUrl through unsafeCreate, so the write
 * and read order must match.
 */
package tv.dratenix.napis

import android.os.Parcel
import android.os.Parcelable

/**
 * サーバーの存在を、IDとサーバー情報の組で表現します。
 */
class ServerIdentity(
    val id: Long,
    information: ServerInformation
) : ServerInformation(information), Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeLong(id)
        dest?.writeString(frontendUrl)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ServerIdentity> = object : Parcelable.Creator<ServerIdentity> {
            // A null source or a missing URL string yields null instead of an instance.
            override fun createFromParcel(source: Parcel?): ServerIdentity? {
                if (source == null) return null
                val id = source.readLong()
                val url = source.readString()
                    ?: return null
                val information = ServerInformation.unsafeCreate(url)
                return ServerIdentity(id = id, information = information)
            }

            override fun newArray(size: Int) = arrayOfNulls<ServerIdentity>(size)
        }
    }
}
