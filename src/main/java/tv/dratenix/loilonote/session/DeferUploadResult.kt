/*
 * Checks the server response to a thumbnail upload.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseNoBody
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.support.LoiLog

internal class DeferUploadResult(
    private val owner: UploadThumbnailStep
) : SuccessCallback<ResponseNoBody, Unit> {
    override fun run(params: SuccessParams<ResponseNoBody>): Deferred<Unit> = defer {
        when {
            // A 400 means this generation's thumbnail was already uploaded, so it is only logged
            // and the chain still succeeds. Every other status code goes through
            // ensureSuccessStatusCode.
            params.value.code == 400 -> LoiLog.d("Already uploaded this generation(${owner.dataSet.generation}) thumbnail.")
            else -> HttpUtils.ensureSuccessStatusCode(params.value)
        }
    }
}
