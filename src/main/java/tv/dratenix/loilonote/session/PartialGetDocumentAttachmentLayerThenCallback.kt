/*
 * Turns the outcome of a partial GET of a document attachment layer into a result. A cancelled
 * call stays cancelled, a 404 becomes a null success, other failures are passed on, and a response
 * body is deserialized as a partial draw data set.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ResultParams
import tv.dratenix.promise.ThenCallback
import tv.dratenix.promise.ThenParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.ResponseString
import tv.dratenix.promise.kotlin.deferCancel
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess

internal object PartialGetDocumentAttachmentLayerThenCallback : ThenCallback<ResponseString, Any?> {

	override fun run(params: ThenParams<ResponseString>): Deferred<Any?> {
		// The cast requires these params to be ResultParams, which give the cancel token,
		// exception and value together.
		val result = (params as ResultParams<*>).asResult()
		return if (result.cancelToken.isCanceled) {
			deferCancel()
		} else result.exception?.let {
			// An exception that is not an HttpResponseException gives a null code and goes to the
			// failure branch.
			when ((it as? HttpResponseException)?.code) {
				404 -> deferSuccess(null)
				else -> deferFail(it)
			}
		} ?: deferSuccess(
			(result.value as ResponseString).let {
				DrawSerializer.deserializePartialDataSet(it.body)
			}
		)
	}

}
