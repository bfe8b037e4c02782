/*
 * Used as a fail callback on file downloads. Only an HttpResponseException with code 404 or 403 is
 * turned into success.
 */
package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.deferSuccess

internal object MissingAnnotationThumbnailFailCallback : FailCallback<File?> {
    override fun run(it: FailParams<File?>): Deferred<File?> {
        val exception = it.exception
        // A missing or forbidden thumbnail resolves to no thumbnail instead of an error.
        if (exception is HttpResponseException) {
            if (exception.code == 404 || exception.code == 403) {
                return deferSuccess(null)
            }
        }
        // Other HTTP codes and non-HTTP exceptions keep the original failure.
        return it.asDeferred()
    }
}
