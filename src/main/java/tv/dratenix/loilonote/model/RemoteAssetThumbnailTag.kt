/*
 * A thumbnail tag that also holds a server id and an asset id.
 */
package tv.dratenix.loilonote.model

class RemoteAssetThumbnailTag(
		id: Long,
		pageIndex: Int,
		extension: String,
		size: ThumbnailSize,
		val serverId: Long,
		val assetId: String
) : ThumbnailTag(id, pageIndex, extension, size)
