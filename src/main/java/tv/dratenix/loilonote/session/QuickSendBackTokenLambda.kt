package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.IllegalApiVersionException
import tv.dratenix.napis.quickSendBackSubmissionDocument
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.utils.ProgressComposer

/*****************************************************************************************
 * QuickSendBackTokenLambda
 *****************************************************************************************/

internal class QuickSendBackTokenLambda(
        private val outer: QuickSendBackFunction,
        private val progressComposer: ProgressComposer) : (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseJsonObject> {

    /**
     * Sends a quick send back request for the enclosing function's document and author, with no
     * annotations attached. It first checks that the token's API version is at least 12 and fails
     * with IllegalApiVersionException otherwise. HTTP progress passes through the composer and is
     * forwarded to the function's onProgress.
     */
    override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<ResponseJsonObject> {

        // Quick send back needs API version 12 or later
        val apiVersion = it.value.token.apiVersion

        // The check is inclusive: version 12 sends the request, while 11 goes to the failure
        // branch.
        return if (apiVersion >= 12) {
            // The last argument is null here, whereas the annotation upload lambda passes its
            // annotations in that slot.
            it.value.client.quickSendBackSubmissionDocument(
                    it.value.token,
                    outer.documentId,
                    outer.author.id,
                    null,
                    null) { httpProgress ->
                progressComposer.compose(httpProgress)?.apply {
                    outer.onProgress(Transfer(it, this))
                }
            }.asJsonObject().promise().get(it)
        } else {
            // No request is made in this branch. The exception records the token's version and the
            // required 12.
            deferFail(IllegalApiVersionException(
                    apiVersion, 12L))
        }
    }
}
