/*
 * Reads the integer stored under "value" in a JSON object response body and returns it as a
 * deferred Int built with defer.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.kotlin.getNamedInt

private object UnreadSharedFilesCountCallback: SuccessCallback<ResponseJsonObject, Int> {
    override fun run(params: SuccessParams<ResponseJsonObject>): Deferred<Int> = defer<Int> {
        val json = params.value.body
        json.getNamedInt("value")
    }
}
