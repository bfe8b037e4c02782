/*
 * Loads one annotation thumbnail for a document page as a bitmap and its orientation, trying a
 * pre-issued direct URL before the regular download. When the promise chain invokes it, it pushes
 * a serial scheduler and a progress distributor, both looked up by the same thumbnail key, into
 * the call scope. A cached file for this generation is used when present. A 404 or 403 becomes a
 * null result, and other failures propagate. Any file is decoded on the pushed scheduler.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.DocumentThumbnailUrls
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil

internal class DirectUrlsThumbnailBlock(private val core:UserSessionCore, private val documentId:Long, private val index:Int, private val size:ThumbnailSize, private val onProgress:(Transfer<Progress>)->Unit, private val generation:Long, private val directUrl:String, private val directUrls:DocumentThumbnailUrls) : (WhenParams)->Deferred<BitmapAndOrientation?> {
    override fun invoke(it:WhenParams):Deferred<BitmapAndOrientation?> {
        val key = getDownloadDocumentAnnotationThumbnailKey(documentId, index, size)
        val scheduler = it.scope.push(core.serialSchedulerMap.get(key))
        // Each progress value is wrapped with this call's WhenParams into a Transfer before it
        // reaches onProgress.
        val distributor = it.scope.push(core.progressManager.get(key) { p -> onProgress(Transfer(it, p)) })
        return promiseWhen{
            val cache = core.getDocumentAnnotationThumbnailCacheFile(documentId, index, size, generation)
            if (cache != null) {
                deferSuccess(cache)
            } else {
                core.promiseDirectDownloadDocumentAnnotationThumbnailFile(documentId, index, size, directUrl, distributor)
                        .failed{
                            // The direct URL failed, so mark it expired and fall back to the regular download.
                            LoiLog.w("Failed to direct download.", it.exception)
                            // This changes the DocumentThumbnailUrls instance that was passed in,
                            // so any other code holding the same instance sees it as expired.
                            directUrls.isExpired = true
                            core.promiseDownloadDocumentAnnotationThumbnailFile(documentId, index, size, distributor)
                                    .get(it)
                        }
                        .get(it)
            }
        }
        .failed{
            val rootException = it.exception
            // For example, a 403 or 404 from either download yields a null bitmap, while a 500 or
            // a non-HTTP exception stays a failure.
            if (rootException is HttpResponseException && (rootException.code == 404 || rootException.code == 403)) {
                deferSuccess(null)
            } else {
                it.asDeferred()
            }
        }
        .succeeded{
            // A null value comes only from the 404/403 branch, so decoding is skipped.
            if (it.value == null) {
                deferSuccess<BitmapAndOrientation?>(null)
            } else {
                deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(core.context, it.value))
            }
        }
        .getOn(scheduler.get(), it)
    }
}
