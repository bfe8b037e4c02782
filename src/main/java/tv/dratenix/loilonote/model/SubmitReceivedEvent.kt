/*
 * Event reporting that a numbered submission arrived for a course.
 */
package tv.dratenix.loilonote.model

class SubmitReceivedEvent(val courseId: Long, val submissionNumber: Long, val document: SubmittedDocumentTag)
