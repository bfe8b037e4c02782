/*
 * Ends a chain by ignoring its Unit input and resolving with the list given at construction, the
 * same instance in whatever state it has then.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal class TeacherListResult internal constructor(
        private val list: ArrayList<UserInfo>
) : SuccessCallback<Unit, ArrayList<UserInfo>> {

    override fun run(params: SuccessParams<Unit>): Deferred<ArrayList<UserInfo>> {
        return defer { list }
    }
}
