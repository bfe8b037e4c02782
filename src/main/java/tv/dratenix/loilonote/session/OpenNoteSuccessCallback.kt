/*
 * Success step that opens a note through promiseOpenNoteFile and installs the result into the
 * session. Loader progress is wrapped in a Transfer with this step's params and forwarded to
 * onProgress. The result is examined inside callOnUi: if the token was canceled or the load
 * failed, closeNote runs before the error is rethrown. Otherwise _note is filled from the file and
 * the given course, a channel is attached when none exists, and the step resolves to the file's
 * message.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.NoteState
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.ThenCallback
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.callOnUi
import java.util.concurrent.CancellationException

internal class OpenNoteSuccessCallback(
        private val session: UserSession,
        private val localNoteId: Long,
        private val onProgress: (Transfer<Progress>) -> Unit,
        private val course: Course) : SuccessCallback<Unit, String> {
    override fun run(params: SuccessParams<Unit>): Deferred<String> =
            session.core.promiseOpenNoteFile(
                    localNoteId) { onProgress(Transfer(params, it)) }
                    .then(ThenCallback {
                        callOnUi {
                            val result = it.asResult()
                            val cancelToken = result.cancelToken
                            // A canceled token wins over any carried exception, so cancellation
                            // always surfaces as CancellationException.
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
                            // Only an open with no channel set subscribes and reports status; when
                            // OpenNoteWhenFunction kept a same-course channel, both are skipped.
                            if (session._courseChannel.get() == null) {
                                session._courseChannel.set(SafeCourseChannel(course).also {
                                    session.courseSubscriptions.addChannel(it)
                                })
                                session.postReportUserStatus()
                            }
                            // noteState changes to Opened last, after _note and the channel are in
                            // place.
                            session.noteState = NoteState.Opened
                            noteFile.message
                        }
                    })
                    .get(params)
}
