/*
 * Applies a finished document load to the fragment. It stops if the fragment is not resumed or the
 * token is canceled. On failure it stops the loading indicator and posts an ExceptionEvent;
 * otherwise it caches and binds matching clips.
 */
package tv.dratenix.loilonote.screen_sharing

import kotlin.jvm.functions.Function0
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.promise.Result

internal class ResultUiTask(
        private val observer: ResultObserver,
        private val result: Result<DocumentClips>)
    : () -> Unit {

    override fun invoke() {
        if (!observer.fragment.isResumed) {
            return
        }
        val cancelToken = result.cancelToken
        if (cancelToken.isCanceled) {
            return
        }
        val exception = result.exception
        if (exception != null) {
            observer.fragment.loadingIndicator?.stop()
            (observer.fragment.parentFragment as? ScreenReceiverFrameFragment)?.onReadyChanged()
            getDrateNixApp(observer.fragment)?.busPost(ExceptionEvent(exception))
            return
        }
        val documentClips = result.value
        (observer.fragment.parentFragment as? ScreenReceiverFrameFragment)?.onReadyChanged()
        val command = observer.fragment.command
        // A result for a document the command no longer names is discarded without being cached.
        if (command != null && command.documentId == documentClips.id) {
            observer.fragment.documentCache = documentClips
            observer.fragment.bindDocumentClips(
                    documentClips, command.pageIndex, command.anonymous)
        }
    }
}
