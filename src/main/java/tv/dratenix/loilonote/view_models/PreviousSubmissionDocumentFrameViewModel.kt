/*
 * Loads a previous submission's document clips as one task through resubmit, with DocumentClips as
 * the result.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.promise.kotlin.promiseFail

class PreviousSubmissionDocumentFrameViewModel(
        application: Application
) : SingleTaskViewModel<DocumentClips, Unit>(application) {
    var source: SubmissionDocumentSource? = null

    fun reloadClips(source: SubmissionDocumentSource?) {
        resubmit {
            // A null source becomes a failed promise carrying IllegalArgumentException, so the
            // error reaches the task result instead of being thrown.
            if (source == null) return@resubmit promiseFail(IllegalArgumentException())
            val application = this.getApplication<DrateNixNoteApplication>()
            // Progress reports are ignored.
            source.promiseGetClips(application) {
            }
        }
    }
}
