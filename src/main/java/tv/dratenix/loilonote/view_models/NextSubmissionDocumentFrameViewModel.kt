/*
 * Reloads the document clips of a submission document source through resubmit, and the clip
 * loader's progress callback does nothing.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.promise.kotlin.promiseFail

class NextSubmissionDocumentFrameViewModel(application: Application) : SingleTaskViewModel<DocumentClips, Unit>(application) {
  var source: SubmissionDocumentSource? = null

  fun reloadClips(source: SubmissionDocumentSource?) {
    return this.resubmit {
      // A null source gives a failed promise with IllegalArgumentException. Otherwise the source
      // fetches its clips and is given the application.
      return@resubmit if (source == null) promiseFail(IllegalArgumentException())
      else source.promiseGetClips((getApplication() as DrateNixNoteApplication)) {
        // Progress is not reported.
      }
    }
  }
}
