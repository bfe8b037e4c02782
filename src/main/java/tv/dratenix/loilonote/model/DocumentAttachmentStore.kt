/*
 * Which document version an attachment points at; the order of the constants fixes their parcel
 * ordinals.
 */
package tv.dratenix.loilonote.model

enum class DocumentAttachmentStore {
	NOTHING,
	LATEST,
	SNAPSHOT
}
