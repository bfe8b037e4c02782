/*
 * Progress listener that passes each raw event through the composer and reports a non-null
 * combined result as a transfer tagged with the entry.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.utils.ProgressComposer
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.Transfer

class UploadProgressFunction(
        private val entry: Any,
        private val progressComposer: ProgressComposer,
        private val onProgress: (Transfer<*>) -> Unit
) : (Progress) -> Unit {

    override fun invoke(it: Progress) {
        val progress = progressComposer.compose(it) ?: return
        onProgress(Transfer(entry as TaggedCancelState, progress))
    }

}
