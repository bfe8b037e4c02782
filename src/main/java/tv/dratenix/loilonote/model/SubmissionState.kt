/*
 * Enumerates whether a submission was made, and relative to its expiry.
 */
package tv.dratenix.loilonote.model

enum class SubmissionState {
    NOT_SUBMITTED,
    SUBMITTED,
    SUBMITTED_BEFORE_EXPIRATION,
    SUBMITTED_AFTER_EXPIRATION
}
