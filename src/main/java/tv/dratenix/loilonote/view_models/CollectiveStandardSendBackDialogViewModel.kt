/*
 * Supplies the standard variant of the collective send-back by forwarding the sources and progress
 * callback to the user session.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignInException
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.promiseFail

class CollectiveStandardSendBackDialogViewModel(application: Application)
    : CollectiveSendBackDialogViewModel(application)
{
    override fun promiseCollectiveSendBack(sources: ArrayList<SubmissionDocumentSource>, onProgress: (Transfer<Progress>) -> Unit): Promise<Unit>
    {
        // A missing session yields a promise failed with SignInException rather than a null.
        return getApplication<DrateNixNoteApplication>().userSession?.promiseCollectiveStandardSendBack(sources, onProgress)
            ?: promiseFail(SignInException())
    }
}
