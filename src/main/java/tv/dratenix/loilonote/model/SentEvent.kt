/*
 * Identifies a sent item by course id and document id; equality compares both.
 */
package tv.dratenix.loilonote.model

data class SentEvent(val courseId: Long, val documentId: Long)
