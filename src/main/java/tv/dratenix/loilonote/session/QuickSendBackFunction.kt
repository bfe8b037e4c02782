package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.utils.ProgressComposer

/**
 * Quick send-back of a document: tries one call first, and on an HTTP 500 falls back to uploading
 * pages one by one and merging them.
 */
private class QuickSendBackFunction(
    private val core: UserSessionCore,
    private val documentId: Long,
    private val author: UserTag,
    private val onProgress: (Transfer<*>) -> Unit,
    private val pageCount: Int
) : (WhenParams) -> Deferred<ResponseJsonObject> {
    override fun invoke(whenParams: WhenParams): Deferred<ResponseJsonObject> {
        // Progress is split into three stages: the single call, the per-page upload, and the
        // merge.
        val pc = ProgressComposer(3)

        pc.next(1)

        // The 500 status is passed along so the fallback below can react to it.
        return core.promiseRunUserFunction(
            QuickSendBackStepFunction(this, pc),
            listOf(500)
        ).succeeded(object : SuccessCallback<Any?, Any?> {
            override fun run(params: SuccessParams<Any?>): Deferred<*> {
                // Report completed progress only on success; the fallback path reports through its
                // own stages.
                onProgress.invoke(Transfer(params, pc.finish()))
                return params.asDeferred()
            }
        }).failed(object : FailCallback<ResponseJsonObject> {
            override fun run(params: FailParams<ResponseJsonObject>): Deferred<ResponseJsonObject> {
                val httpException = params.exception as? HttpResponseException

                if (httpException != null) {
                    // On a server error, upload the annotations page by page and merge them instead
                    if (httpException.code == 500) {
                        pc.next(2)
                        val malup = MutableAnnotationLayerUploadPackage(pageCount)
                        // Pages are indexed 0 to pageCount - 1 and share one upload package, which
                        // collects every page for the merge.
                        return promiseForEach(0..pageCount - 1, context = malup,
                            action = QuickSendBackPageFunction(this, params, malup)
                        ).succeeded(object : SuccessCallback<Any?, Any?> {
                            override fun run(params: SuccessParams<Any?>): Deferred<*> {
                                pc.next(3)
                                return core.promiseRunUserFunction(
                                    QuickSendBackMergeFunction(this, params)
                                ).get(params)
                            }
                        }).get(whenParams)
                    }
                }

                // Any failure other than an HTTP 500 is passed on unchanged.
                return params.asDeferred()
            }
        }).get(whenParams)
    }
}
