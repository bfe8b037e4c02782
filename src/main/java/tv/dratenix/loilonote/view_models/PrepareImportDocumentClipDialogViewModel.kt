/*
 * Simplifies the clips held in a PortableClips into an ArrayList of clips for a document import,
 * delegating to the user session and passing the promise to the inherited submit without progress.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.PortableClips
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.kotlin.promiseFail

class PrepareImportDocumentClipDialogViewModel(application: Application) : SingleTaskViewModel<ArrayList<Clip>, Unit>(application) {
    fun simplifyDocumentClips(clipStore: PortableClips?) {
        submit {
            if (clipStore == null) {
                promiseFail(IllegalArgumentException())
            } else when (val userSession = getApplication<DrateNixNoteApplication>().userSession) {
                null -> promiseFail(SignedOutException())
                else -> userSession.promiseSimplifyDocumentClips(clipStore.clips)
            }
        }
    }
}
