/*
 * Imports a PDF from a Uri as a list of clips built by the user session, delivered through the
 * inherited submit, with progress data posted along the way.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import android.net.Uri
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.Progress
import tv.dratenix.promise.kotlin.promiseFail

class PdfImportDialogViewModel(application: Application) : SingleTaskViewModel<List<Clip>, Progress>(application) {
    fun importPdfFrom(uri: Uri?) {
        submit {
            when {
                uri == null -> promiseFail(IllegalArgumentException("Uri is null."))
                else -> when (val userSession = getApplication<DrateNixNoteApplication>().userSession) {
                    // With no signed-in session the promise fails with a bare
                    // NullPointerException, not SignedOutException.
                    null -> promiseFail(NullPointerException())
                    else -> userSession.promiseCreatePdfClips(uri) {
                        progress.postValue(it.data)
                    }
                }
            }
        }
    }
}
