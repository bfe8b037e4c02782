/*
 * Groups a document's local, server and remote ids with its extension.
 */
package tv.dratenix.loilonote.model

class DocumentTag(
	val localId: Long,
	val serverId: Long,
	val remoteId: Long,
	val extension: String
)
