/*
 * Thumbnail key for a document page, tied to a generation number.
 */
package tv.dratenix.loilonote.model

class DocumentThumbnailTag(
	id: Long,
	pageIndex: Int,
	extension: String,
	size: ThumbnailSize,
	val serverId: Long,
	val documentId: Long,
	val generation: Long
): ThumbnailTag(id, pageIndex, extension, size)
