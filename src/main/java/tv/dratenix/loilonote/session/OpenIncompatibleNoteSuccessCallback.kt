/*
 * Loads a note with promiseOpenIncompatibleNoteFile as a success step of a promise chain and
 * installs the loaded file into the session. Each progress report from the loader is paired with
 * this step's params in a Transfer and passed to onProgress. The then step runs through callOnUi:
 * a canceled token or a carried exception calls closeNote and is rethrown, so the chain fails. On
 * success the note is opened with the given course, a course channel is attached if none is set,
 * and the step resolves to the file's message.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.CancellationException
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.NoteState
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.ThenCallback
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.callOnUi

internal class OpenIncompatibleNoteSuccessCallback(
        private val session: UserSession,
        private val localNoteId: Long,
        val onProgress: (Transfer<Progress>) -> Unit,
        private val course: Course) : SuccessCallback<Unit, String> {
    override fun run(params: SuccessParams<Unit>): Deferred<String> =
            session.core.promiseOpenIncompatibleNoteFile(
                    localNoteId) { onProgress(Transfer(params, it)) }
                    .then(ThenCallback {
                        callOnUi {
                            val result = it.asResult()
                            val cancelToken = result.cancelToken
                            // Cancellation is tested first, so a canceled load ends as
                            // CancellationException even when it also carries an exception.
                            if (cancelToken.isCanceled) {
                                session.closeNote()
                                throw CancellationException()
                            }

                            result.exception?.also {
                                session.closeNote()
                                throw it
                            }

                            val noteFile = result.value
                            session._note.open(noteFile.server,
                                    noteFile.author,
                                    noteFile.tag.localId,
                                    noteFile.tag.title,
                                    course,
                                    noteFile.body)
                            // An existing channel is kept, so no second subscription is added and
                            // user status is reported only when a channel is newly attached.
                            if (session._courseChannel.get() == null) {
                                session._courseChannel.set(SafeCourseChannel(course).also {
                                    session.courseSubscriptions.addChannel(it)
                                })
                                session.postReportUserStatus()
                            }
                            // noteState becomes Opened only after _note and the channel are in
                            // place.
                            session.noteState = NoteState.Opened
                            noteFile.message
                        }
                    })
                    .get(params)
}
