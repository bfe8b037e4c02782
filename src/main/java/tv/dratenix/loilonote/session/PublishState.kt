/*
 * Outcome states of a publish operation: in progress, done, or failed.
 */
package tv.dratenix.loilonote.session

enum class PublishState {
    RUNNING,
    SUCCEEDED,
    FAILED
}
