package tv.dratenix.loilonote.model

import java.util.Date

/**
 * A submission's file arrived in a course: who sent which file with how many pages, and when.
 */
data class SubmittedEvent(
  val courseId: Long,
  val submissionId: Long,
  val userId: Long,
  val fileId: Long,
  val pages: Int,
  val timestamp: Date
)
