/*
 * Holds the course, submission number, author and document text of one submission.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserTag

class SubmitDocumentTicket(
	val courseId: Long,
	val submissionNumber: Long,
	val author: UserTag,
	val document: String
)
