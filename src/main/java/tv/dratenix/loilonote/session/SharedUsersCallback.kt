/*
 * Per-element step for SharedEntryCallback's loop: it appends each retrieved user to the list
 * shared across iterations and tells promiseForEach to continue.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal class SharedUsersCallback(val toUsers: ArrayList<UserTag>) : SuccessCallback<UserTag, ForEachOp> {

    override fun run(params: SuccessParams<UserTag>): Deferred<ForEachOp> {
        return defer<ForEachOp> {
            toUsers.add(params.value as UserTag)
            // CONTINUE is returned after every user, so no element stops the loop early.
            ForEachOp.CONTINUE
        }
    }

}
