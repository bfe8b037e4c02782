/*
 * Loads a submission document's clips for display, either as a new task through submit or as a
 * repeated one through resubmit. Both paths build their promise from the same helper. The source
 * field and the PlayManager are kept on the model but are not used by the loading code.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.loilonote.screen_sharing.PlayManager
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.promiseFail

class CurrentSubmissionDocumentFrameViewModel(application: Application): SingleTaskViewModel<DocumentClips, Progress>(application) {
    var source: SubmissionDocumentSource? = null
    val playManager = PlayManager()

    fun loadClips(source: SubmissionDocumentSource?) {
        submit {
            promise(source)
        }
    }

    fun reloadClips(source: SubmissionDocumentSource?) {
        resubmit {
            promise(source)
        }
    }

    /**
     * A null source fails with IllegalArgumentException. Otherwise the source fetches its own
     * clips, given the application and an empty lambda. The parameter shadows the source field,
     * which is left unassigned.
     */
    private fun promise(source: SubmissionDocumentSource?): Promise<DocumentClips> {
        if (source == null) {
            return promiseFail(IllegalArgumentException())
        }

        val application = getApplication<DrateNixNoteApplication>()
        return source.promiseGetClips(application) { }
    }
}
