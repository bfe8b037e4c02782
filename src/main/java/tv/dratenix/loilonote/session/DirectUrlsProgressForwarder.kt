/*
 * Passes each transfer's data through the callback's progress composer and forwards only non-null
 * results, wrapped with the original transfer, to the request's onProgress.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

internal class DirectUrlsProgressForwarder(private val callback: DirectUrlsThumbnailCallback) : (Transfer<Progress>) -> Unit {
    override fun invoke(p: Transfer<Progress>) {
        val progress = callback.progressComposer.compose(p.data)
        if (progress != null) {
            callback.request.onProgress(Transfer(p, progress))
        }
    }
}
