/*
 * Holds an asset reference (local id, remote id, extension, description) that can be overwritten
 * in place from another tag, and sends those four fields through a Parcel in that order.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

data class AssetTag(
	private var _localId: Long,
	private var _remoteId: String?,
	private var _extension: String?,
	private var _description: String?
) : Parcelable {

	val localId: Long get() = _localId

	val remoteId: String? get() = _remoteId

	val extension: String? get() = _extension

	val description: String? get() = _description

	/**
	 * Copies every field from asset into this tag, so anything already holding this instance sees
	 * the new values; a null argument leaves the tag unchanged.
	 */
	fun apply(asset: AssetTag?) {
		if (asset == null) return
		_localId = asset.localId
		_remoteId = asset.remoteId
		_extension = asset.extension
		_description = asset.description
	}

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeLong(_localId)
		dest?.writeString(_remoteId)
		dest?.writeString(_extension)
		dest?.writeString(_description)
	}

	companion object {

		@JvmField
		val CREATOR = object : Parcelable.Creator<AssetTag> {

			override fun createFromParcel(source: Parcel?): AssetTag? {
				if (source == null) return null
				return AssetTag(
					source.readLong(),
					source.readString(),
					source.readString(),
					source.readString()
				)
			}

			override fun newArray(size: Int): kotlin.Array<AssetTag?> {
				return Array<AssetTag?>(size) { null }
			}
		}

		/**
		 * Builds a tag known only by its remote id, with local id 0 and an optional extension and
		 * description.
		 */
		fun fromRemoteId(
			remoteId: String,
			extension: String? = null,
			description: String? = null
		): AssetTag =
			AssetTag(0, remoteId, extension, description)
	}
}
