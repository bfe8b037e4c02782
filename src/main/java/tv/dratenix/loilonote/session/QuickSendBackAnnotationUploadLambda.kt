/*
 * Given an HTTP client and token, uploads the enclosing lambda's annotations as a quick send back
 * for the document and author held two levels further out, and returns the JSON response.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.quickSendBackSubmissionDocument
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.http.ResponseJsonObject

/*****************************************************************************************
 * QuickSendBackAnnotationUploadLambda
 *****************************************************************************************/

internal class QuickSendBackAnnotationUploadLambda(
        private val outer: QuickSendBackAnnotationLambda,
        private val cancelState: SuccessParams<*>) : (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseJsonObject> {

    override fun invoke(args: SuccessParams<HttpClientAndToken>): Deferred<ResponseJsonObject> {
        // Upload progress goes through the page lambda's composer first and is forwarded only when
        // the composer returns a value. The promise is bound with get to cancelState rather than
        // to args.
        return args.value.client.quickSendBackSubmissionDocument(
                args.value.token,
                outer.outer.outer.documentId,
                outer.outer.outer.author.id,
                null,
                outer.annotations) { httpProgress ->
            outer.outer.progressComposer.compose(httpProgress)?.apply {

                // Forward the upload progress
                outer.outer.outer.onProgress(Transfer(args, this))
            }
        }.asJsonObject().promise().get(cancelState)
    }
}
