/*
 * Holds the small and medium thumbnail addresses for one generation, with a mutable expiry flag,
 * and carries them through a Parcel. Fields are written as generation, small, medium, then
 * expired, and are read back in that order as the constructor arguments.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

data class DocumentThumbnailUrls(
	val generation: Long,
	val small: String?,
	val medium: String?,
	var isExpired: Boolean = false
): Parcelable {

	override fun describeContents(): Int = 0

	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeLong(generation)
		dest?.writeString(small)
		dest?.writeString(medium)
		dest?.writeBoolean(isExpired)
	}

	/**
	 * MEDIUM selects medium and every other size falls back to small, so the result is null when
	 * that address is missing.
	 */
	fun getUrl(size: ThumbnailSize) = when (size) {
		ThumbnailSize.MEDIUM -> medium
		else -> small
	}

	companion object {
		@JvmField val CREATOR = object: Parcelable.Creator<DocumentThumbnailUrls> {
			override fun createFromParcel(source: Parcel?): DocumentThumbnailUrls? {
				if (source == null) {
					return null
				}

				return DocumentThumbnailUrls(
					source.readLong(),
					source.readString(),
					source.readString(),
					source.readBoolean()
				)
			}
			override fun newArray(size: Int): Array<DocumentThumbnailUrls?> = arrayOfNulls(size)
		}
	}
}
