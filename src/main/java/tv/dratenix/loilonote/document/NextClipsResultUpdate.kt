/*
 * Applies a loaded next-document clip list: it stores the first clip on the slide and tells the
 * flip view the next document arrived.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.promise.Result

class NextClipsResultUpdate(
        val parent: NextClipsResultObserver,
        val result: Result<DocumentClips>
) : () -> Unit {
    override fun invoke() {
        // Results that arrive after the fragment stops being resumed, or whose request was
        // canceled, are dropped.
        if (!parent.fragment.isResumed || result.cancelToken.isCanceled) return

        if (result.exception != null) {
            // On failure the next view model's result is cleared, and the slide is not touched.
            parent.fragment.nextViewModel?.result?.value = null
            return
        }

        val videoClips = result.value

        if (parent.fragment.slide != null) {
            // Only the first clip is used, so the list must hold at least one entry.
            parent.fragment.slide?.nextDocTopClip = videoClips.get(0)

            parent.fragment.flipView?.onNextDocumentGot()
        }
    }
}
