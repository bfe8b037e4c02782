/*
 * Prepares the session for opening a note in the given course: a channel for another course is
 * unsubscribed and cleared, any open note is closed and noteState moves through Closed to Opening.
 * A channel for the same course is left in place for the success step to reuse.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.NoteState
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi

internal class OpenNoteWhenFunction(
        private val session: UserSession,
        private val course: Course) : (WhenParams) -> Deferred<Unit> {
    override fun invoke(p1: WhenParams): Deferred<Unit> =
            callOnUi {
                // 別のコースに接続していたら切断する
                session._courseChannel.get()
                        ?.takeIf {
                            it.courseId != course.id
                        }?.let {
                            session.courseSubscriptions.removeChannel(it)
                            // Clearing the reference lets the open success step attach a new
                            // channel, since it only does so when none is set.
                            session._courseChannel.set(null)
                        }

                session._note.close()
                session.noteState = NoteState.Closed
                session.noteState = NoteState.Opening
            }
}
