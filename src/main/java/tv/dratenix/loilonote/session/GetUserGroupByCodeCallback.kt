/*
 * Turns a JSON object response into a UserGroupTag by reading the id and name fields of its body
 * inside a deferred step.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString

internal object GetUserGroupByCodeCallback : SuccessCallback<ResponseJsonObject, UserGroupTag> {
    override fun run(params: SuccessParams<ResponseJsonObject>): Deferred<UserGroupTag> {
        return defer {
            val body = params.value.body

            // ID
            val id = body.getNamedLong("id")

            // 名前
            val name = body.getNamedString("name") ?: ""

            UserGroupTag(id, name)
        }
    }
}
