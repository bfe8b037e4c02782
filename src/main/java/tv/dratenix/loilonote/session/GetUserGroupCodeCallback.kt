/*
 * Resolves a JSON object response to the string in its code field, as a deferred result.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.kotlin.getNamedString

internal object GetUserGroupCodeCallback : SuccessCallback<ResponseJsonObject, String> {
    override fun run(params: SuccessParams<ResponseJsonObject>): Deferred<String> {
        return defer {
            // Unlike the group name lookup, a missing code is not defaulted; the !! below throws
            // instead.
            val body = params.value.body

            // コード
            body.getNamedString("code")!!
        }
    }
}
