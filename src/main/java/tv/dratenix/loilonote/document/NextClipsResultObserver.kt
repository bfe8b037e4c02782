/*
 * Observes next-document clip results and hands each one, wrapped in a NextClipsResultUpdate, to
 * postOnUi.
 */
package tv.dratenix.loilonote.document

import android.arch.lifecycle.Observer
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class NextClipsResultObserver(val fragment: SubmissionDocumentFrameFragment) : Observer<Result<DocumentClips>> {
    override fun onChanged(result: Result<DocumentClips>?) {
        // A null emission is ignored, so no update is posted.
        result ?: return

        postOnUi(NextClipsResultUpdate(this, result))
    }
}
