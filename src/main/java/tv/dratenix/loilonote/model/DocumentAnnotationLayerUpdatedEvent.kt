/*
 * Reports new layer data from an author for one page of a course document.
 */
package tv.dratenix.loilonote.model

data class DocumentAnnotationLayerUpdatedEvent(
    override val courseId: Long,
    override val documentId: Long,
    override val pageIndex: Int,
    override val author: Long,
    override val data: String,
) : DocumentAttachmentLayerUpdatedEvent
