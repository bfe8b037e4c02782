package tv.dratenix.loilonote.session

import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.utils.ProgressComposer

/*****************************************************************************************
 * QuickSendBackPageLambda
 *****************************************************************************************/
internal class QuickSendBackPageLambda(
        val outer: QuickSendBackFunction,
        val progressComposer: ProgressComposer) : FailCallback<ResponseJsonObject> {
    /**
     * On an HTTP 500 of the single call, makes the annotation thumbnail of every page and sends
     * them merged; any other failure is passed on unchanged.
     */
    override fun run(params: FailParams<ResponseJsonObject>): Deferred<ResponseJsonObject> {
        // A failure without an HTTP response, such as an I/O error, has no status code and falls
        // through to be passed on.
        val httpException = params.exception as? HttpResponseException
        if (httpException != null) {
            // On a server error, upload the annotations page by page and merge them instead
            if (httpException.code == 500) {
                // The page-by-page fallback reports its progress as stage 2 of the shared
                // composer.
                progressComposer.next(2)
                // Sized for every page up front. With a pageCount of 0 the range 0..-1 is empty
                // and no page step runs.
                val malup = MutableAnnotationLayerUploadPackage(outer.pageCount)
                // Pages are indexed 0 to pageCount - 1 and share one upload package, which
                // collects every page for the merge.
                return promiseForEach(0..outer.pageCount - 1, context = malup,
                    action = QuickSendBackThumbnailStep(this, params, malup)
                ).succeeded(QuickSendBackAnnotationLambda(this, malup)).get(params)
            }
        }
        // Any failure other than an HTTP 500 is passed on unchanged.
        return params.asDeferred()
    }
}
