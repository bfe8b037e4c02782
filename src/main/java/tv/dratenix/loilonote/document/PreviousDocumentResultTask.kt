/*
 * Applies a fetched clips result to the fragment by making its first clip the slide's
 * previous-document top clip.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.promise.Result

class PreviousDocumentResultTask(private val observer: ClipsResultObserver,
                                 private val result: Result<DocumentClips>) : () -> Unit {

    override fun invoke() {
        // Stale work is dropped once the fragment leaves the resumed state or the result is
        // canceled.
        if (!observer.fragment.isResumed || result.cancelToken.isCanceled) return
        if (result.exception != null) {
            // On failure the previous view model's result is cleared to null.
            observer.fragment.previousViewModel?.result?.value = null
            return
        }

        val nextDocumentClips = result.value

        if (observer.fragment.slide != null) {
            val previousDocTopClip = nextDocumentClips.get(0)
            observer.fragment.slide?.prevDocTopClip = previousDocTopClip
            // The flip view is told only after the slide holds the new clip.
            observer.fragment.flipView?.onPreviousDocumentGot()
        }
    }
}
