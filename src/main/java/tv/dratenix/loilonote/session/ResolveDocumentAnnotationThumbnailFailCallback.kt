/*
 * Handles a failed annotation thumbnail fetch. HTTP 403 or 404 resolves to a null file, and every
 * other error stays a failure.
 */
package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.deferSuccess

internal object ResolveDocumentAnnotationThumbnailFailCallback : FailCallback<File?> {

	override fun run(params: FailParams<File?>): Deferred<File?> {
		// Exceptions without an HTTP code yield null here and are passed on as the original
		// failure.
		return when (((params.exception as? HttpResponseException)?.code)) {
			403,
			404 -> deferSuccess(null)
			else -> params.asDeferred()
		}
	}

}
