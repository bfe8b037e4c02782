/*
 * Reports that one page's annotation thumbnail changed, carrying a generation value.
 */
package tv.dratenix.loilonote.model

class DocumentAnnotationThumbnailUpdatedEvent(
    val courseId: Long,
    val documentId: Long,
    val pageIndex: Int,
    val generation: Long,
)
