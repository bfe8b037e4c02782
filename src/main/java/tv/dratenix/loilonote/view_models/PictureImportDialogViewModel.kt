/*
 * Turns a picture from a Uri or a File into a PictureClip through the user session, with no
 * progress reporting because the progress type is Unit. Both overloads fail with
 * IllegalArgumentException on a null source and with SignedOutException when there is no session,
 * and each resulting promise goes to the inherited submit.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import android.net.Uri
import java.io.File
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.ExtraOutput
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.clip.PictureClip
import tv.dratenix.promise.kotlin.promiseFail

class PictureImportDialogViewModel(application: Application) : SingleTaskViewModel<PictureClip, Unit>(application) {
    fun importPictureFrom(uri: Uri?) {
        submit {
            if (uri == null) {
                promiseFail(IllegalArgumentException())
            } else when (val userSession = getApplication<DrateNixNoteApplication>().userSession) {
                null -> promiseFail(SignedOutException())
                else -> userSession.promiseCreatePictureClip(uri)
            }
        }
    }

    fun importPictureFrom(file: File?) {
        submit {
            if (file == null) {
                promiseFail(IllegalArgumentException("File is null."))
            } else when (val userSession = getApplication<DrateNixNoteApplication>().userSession) {
                null -> promiseFail(SignedOutException())
                else -> ExtraOutput.sync(file).succeeded { userSession.promiseCreatePictureClip(file).get(it) }
            }
        }
    }
}
