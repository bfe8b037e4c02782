/*
 * Identifies one document within a course by the two ids.
 */
package tv.dratenix.loilonote.model

data class DistributedEvent(
    val courseId: Long,
    val documentId: Long,
)
