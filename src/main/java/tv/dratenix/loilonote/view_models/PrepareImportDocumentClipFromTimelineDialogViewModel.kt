/*
 * Does the same simplification of a PortableClips' clips as the non-timeline import dialog, for
 * imports started from the timeline, returning an ArrayList of clips from the user session through
 * the inherited submit.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.PortableClips
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.kotlin.promiseFail

class PrepareImportDocumentClipFromTimelineDialogViewModel(application: Application) : SingleTaskViewModel<ArrayList<Clip>, Unit>(application) {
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
