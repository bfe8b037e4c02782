package tv.dratenix.loilonote.session

import java.net.HttpURLConnection

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.rendering.ink.InkObjectDataSet

/**
 * Any other failure, including non-HTTP errors, is passed on unchanged.
 */
internal object AttachmentLayerSnapshotFailHandler : FailCallback<InkObjectDataSet?> {
  // A snapshot that does not exist on the server resolves to null instead of failing.
  override fun run(params: FailParams<InkObjectDataSet?>): Deferred<InkObjectDataSet?> = when {
    (params.exception as? HttpResponseException)?.code == HttpURLConnection.HTTP_NOT_FOUND -> deferSuccess(null)
    else -> params.asDeferred()
  }
}
