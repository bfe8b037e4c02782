/*
 * Common fields of an event that reports an update to one document page's layer.
 */
package tv.dratenix.loilonote.model

interface DocumentAttachmentLayerUpdatedEvent {
	val courseId: Long
	val documentId: Long
	val pageIndex: Int
	val author: Long
	val data: String
}
