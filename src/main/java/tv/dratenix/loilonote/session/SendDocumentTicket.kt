/*
 * Holds the course, author, document text and recipients needed to send one document.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserTag

class SendDocumentTicket(
	val courseId: Long,
	val author: UserTag,
	val document: String,
	val toAll: Boolean,
	val sendTo: List<Long>
)
