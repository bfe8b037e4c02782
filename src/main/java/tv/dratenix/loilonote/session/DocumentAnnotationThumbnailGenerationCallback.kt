/*
 * Reads the attachment-layer generation from the headers of a response that has no body, inside a
 * deferred step; the result may be null.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseNoBody
import tv.dratenix.promise.kotlin.defer

object DocumentAnnotationThumbnailGenerationCallback : SuccessCallback<ResponseNoBody, Long?> {

  override fun run(params: SuccessParams<ResponseNoBody>): Deferred<Long?> {
    return defer {
      val response = params.value
      response.headers.getDocumentAttachmentLayerGeneration()
    }
  }

}
