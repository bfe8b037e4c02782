/*
 * Handles a loaded document-clips result on the UI thread. If the fragment is no longer resumed or
 * the result was canceled, it does nothing. Otherwise it either reports the error or binds the
 * clips.
 */
package tv.dratenix.loilonote.document

import android.arch.lifecycle.Observer
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class DocumentResultObserver(private val fragment: SubmissionDocumentFrameFragment)
        : Observer<Result<DocumentClips>> {

    override fun onChanged(result: Result<DocumentClips>?) {
        // A null emission carries nothing to handle, so it is ignored.
        if (result == null) return

        postOnUi {
            if (!fragment.isResumed || result.cancelToken.isCanceled) return@postOnUi

            val exception = result.exception
            if (exception != null) {
                // On failure the progress indicator is stopped and the exception goes onto the app
                // bus.
                fragment.circleIndicator?.stop()
                fragment.drateNixApp?.busPost(ExceptionEvent(exception))
            } else {
                val documentClips = result.value
                val pageIndex = fragment.initialPageIndex
                // Binding starts at the fragment's initial page index.
                fragment.bindDocumentClips(documentClips, pageIndex)
            }
        }
    }
}
