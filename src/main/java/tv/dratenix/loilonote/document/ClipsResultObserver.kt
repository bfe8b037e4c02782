/*
 * Observes document-clip results and hands each one, wrapped in a PreviousDocumentResultTask, to
 * postOnUi rather than handling it inline.
 */
package tv.dratenix.loilonote.document

import android.arch.lifecycle.Observer
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class ClipsResultObserver(val fragment: SubmissionDocumentFrameFragment) : Observer<Result<DocumentClips>> {
    override fun onChanged(result: Result<DocumentClips>?) {
        // A null emission is ignored, so no task is posted.
        result ?: return

        postOnUi(PreviousDocumentResultTask(this, result))
    }
}
