/*
 * Base for the collective send-back dialogs. collectiveSendBack submits one task that passes the
 * sources to the subclass's promiseCollectiveSendBack. Each transfer's progress data is posted to
 * the progress value, and the caller's callback runs on success.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.promiseFail

abstract class CollectiveSendBackDialogViewModel(application: Application)
    : SingleTaskViewModel<Unit, Progress>(application)
{
    /**
     * Subclasses choose the send-back kind and must report progress through onProgress.
     */
    abstract fun promiseCollectiveSendBack(sources: ArrayList<SubmissionDocumentSource>, onProgress: (Transfer<Progress>) -> Unit): Promise<Unit>

    fun collectiveSendBack(sources: ArrayList<SubmissionDocumentSource>?, succeededCallback: () -> Unit)
    {
        submit asPromiseOnMain@ {
            if (sources == null) return@asPromiseOnMain promiseFail(IllegalArgumentException())
            // postValue lets progress updates arrive from any thread.
            promiseCollectiveSendBack(sources) { progress.postValue(it.data) }
                    .succeeded(params@ {
                        // The callback runs before the Unit result is handed on through
                        // asDeferred.
                        succeededCallback()
                        it.asDeferred()
                    })
        }
    }
}
