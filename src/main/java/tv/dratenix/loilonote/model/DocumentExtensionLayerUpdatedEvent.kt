/*
 * Value-equal implementation of the layer-update event that carries its five fields unchanged.
 */
package tv.dratenix.loilonote.model

data class DocumentExtensionLayerUpdatedEvent(
	override val courseId: Long,
	override val documentId: Long,
	override val pageIndex: Int,
	override val author: Long,
	override val data: String
): DocumentAttachmentLayerUpdatedEvent
