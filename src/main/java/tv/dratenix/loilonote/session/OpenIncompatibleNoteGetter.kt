/*
 * Prepares the session to open a note from another course. It drops a channel whose course differs
 * from the target, closes the current note and sets noteState to Closed, then to Opening.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.NoteState

internal class OpenIncompatibleNoteGetter(private val callback: OpenIncompatibleNoteLambda) : () -> Unit {
    override fun invoke() {
        // Drop the subscription of a channel that belongs to another course.
        callback.session._courseChannel.get()?.takeIf { it.courseId != callback.course.id }?.let {
            callback.session.courseSubscriptions.removeChannel(it)
            // After this, the throwing channel getters report CourseInfoNotLoadedException until a
            // new channel is set.
            callback.session._courseChannel.set(null)
        }
        callback.session._note.close()
        callback.session.noteState = NoteState.Closed
        callback.session.noteState = NoteState.Opening
    }
}
