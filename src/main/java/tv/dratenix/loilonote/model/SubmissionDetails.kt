/*
 * Groups a submission's course id, number, message, author-hiding and answer-reveal settings with
 * its list of submitted document tags.
 */
package tv.dratenix.loilonote.model

import tv.dratenix.napis.RevealAnswer

class SubmissionDetails(
        val courseId: Long,

        @get:JvmName("getNumber")
        val number: Long,
        val message: String,
        val hideAuthor: Boolean,
        val revealAnswer: RevealAnswer,
        val documents: List<SubmittedDocumentTag>
)
