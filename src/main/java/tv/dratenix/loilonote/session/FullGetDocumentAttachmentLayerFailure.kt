/*
 * Recovers from failures while fetching a document's attachment ink layer. Only an
 * HttpResponseException with code 404 is recovered. Every other exception, HTTP or not, is passed
 * on to the caller through asDeferred.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.rendering.ink.InkObjectDataSet

internal object FullGetDocumentAttachmentLayerFailure :
    FailCallback<InkObjectDataSet> {
    override fun run(params: FailParams<InkObjectDataSet>): Deferred<InkObjectDataSet?> {
        val exception = params.exception
        // A missing layer (404) yields null instead of a failure.
        if (exception is HttpResponseException && exception.code == 404) {
            return deferSuccess<InkObjectDataSet?>(null)
        }
        return params.asDeferred()
    }
}
