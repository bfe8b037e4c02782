/*
 * Turns a response with no body into an optional generation number. A 404 gives null. Any other
 * code goes through HttpUtils.ensureSuccessStatusCode, and the generation is then read from the
 * response headers with getDocumentAttachmentLayerGeneration.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseNoBody
import tv.dratenix.promise.http.ResponseUnit
import tv.dratenix.promise.kotlin.defer

object DocumentThumbnailGenerationSuccess :
    SuccessCallback<ResponseUnit, Long?>
{
    override fun run(params: SuccessParams<ResponseUnit>): Deferred<Long?> = defer {

        val code = (params.value as ResponseNoBody).code

        if (code == 404) {
            return@defer null
        }

        HttpUtils.ensureSuccessStatusCode(params.value as ResponseUnit)

        (params.value as ResponseNoBody).headers.getDocumentAttachmentLayerGeneration()
    }

}
