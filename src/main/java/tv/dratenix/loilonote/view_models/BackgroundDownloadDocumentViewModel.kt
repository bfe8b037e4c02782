/*
 * Downloads the clips of a document by id as this view model's single submitted task, using the
 * signed-in user session.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.kotlin.promiseFail

class BackgroundDownloadDocumentViewModel(application: Application)
    : SingleTaskViewModel<ArrayList<Clip>, Unit>(application)
{
    fun loadDocumentClips(documentId: Long?)
    {
        submit asPromiseOnMain@ {
            // A null id fails the task with IllegalArgumentException through the labelled return.
            if (documentId == null) return@asPromiseOnMain promiseFail(IllegalArgumentException())
            // With no session, the safe call yields null and the Elvis branch fails with
            // SignedOutException.
            val session = getApplication<DrateNixNoteApplication>().userSession
            // Download progress is not reported.
            session?.promiseGetDocumentClips(documentId) { } ?: promiseFail(SignedOutException())
        }
    }
}
