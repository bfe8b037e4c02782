/*
 * Creates a note with the caller's title inside a course through the current user session. The
 * promise passed to submit resolves to the new NoteTag.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class CreateNewNoteDialogViewModel(application: Application): SingleTaskViewModel<NoteTag, Unit>(application) {
    fun createNote(courseId: Long?, title: String?) {
        submit {
            if (courseId == null || title == null) {
                return@submit promiseFail(IllegalArgumentException())
            } else {
                // The session is read inside the submitted block. When none is present, the task
                // fails with SignedOutException instead of calling the session.
                val session = getApplication<DrateNixNoteApplication>().userSession
                if (session != null) {
                    return@submit session.promiseCreateNote(courseId, title)
                } else {
                    return@submit promiseFail(SignedOutException())
                }
            }
        }
    }
}
