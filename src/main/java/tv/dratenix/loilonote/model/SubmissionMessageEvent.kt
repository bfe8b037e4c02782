/*
 * Event carrying a course id and one of three submission actions.
 */
package tv.dratenix.loilonote.model

class SubmissionMessageEvent(val courseId: Long, val action: Action) {
    enum class Action {
        NONE,
        UPDATE,
        COUNTDOWN
    }
}
