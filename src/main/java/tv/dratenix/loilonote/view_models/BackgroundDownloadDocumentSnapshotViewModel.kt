/*
 * Downloads the replied document for a submission source and yields its clips. It runs as one
 * submitted task through the user session. That session receives the application as well as the
 * source.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.kotlin.promiseFail

class BackgroundDownloadDocumentSnapshotViewModel(application: Application)
    : SingleTaskViewModel<ArrayList<Clip>, Unit>(application)
{
    fun loadRepliedDocument(source: SubmissionDocumentSource?)
    {
        submit asPromiseOnMain@ {
            // The labelled return ends the submitted lambda early with a failed promise when no
            // source is given.
            if (source == null) return@asPromiseOnMain promiseFail(IllegalArgumentException())
            val application = getApplication<DrateNixNoteApplication>()
            val session = application.userSession
            // The Elvis operator turns a missing session into a SignedOutException failure.
            session?.promiseGetRepliedDocument(
                application,
                source
            ) ?: promiseFail(SignedOutException())
        }
    }
}
