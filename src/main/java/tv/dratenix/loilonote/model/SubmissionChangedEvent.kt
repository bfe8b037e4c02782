/*
 * Describes a change to one submission in a course; the fields after the submission number are
 * optional and default to null.
 */
package tv.dratenix.loilonote.model

import java.util.Date
import tv.dratenix.napis.RevealAnswer

class SubmissionChangedEvent(
  val courseId: Long,
  val action: Action,
  val submissionNumber: Long,
  val message: String? = null,
  val expiry: Date? = null,
  val hideAuthor: Boolean? = null,
  val revealAnswer: RevealAnswer? = null
) {
  enum class Action {
    NONE,
    NEW,
    UPDATE,
    DELETE
  }
}
