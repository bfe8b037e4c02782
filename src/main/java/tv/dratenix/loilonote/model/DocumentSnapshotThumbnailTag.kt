/*
 * Thumbnail key for a page of one document snapshot that adds server, document and snapshot ids.
 */
package tv.dratenix.loilonote.model

class DocumentSnapshotThumbnailTag(
	id: Long,
	pageIndex: Int,
	extension: String,
	size: ThumbnailSize,
	val serverId: Long,
	val documentId: Long,
	val snapshotId: Long
): ThumbnailTag(id, pageIndex, extension, size)
