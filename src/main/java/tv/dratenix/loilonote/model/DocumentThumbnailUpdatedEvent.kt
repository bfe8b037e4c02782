/*
 * Reports that a course document page's thumbnail now has a new generation.
 */
package tv.dratenix.loilonote.model

class DocumentThumbnailUpdatedEvent(
	val courseId: Long,
	val documentId: Long,
	val pageIndex: Int,
	val generation: Long
)
