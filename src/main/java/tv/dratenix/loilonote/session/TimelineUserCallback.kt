/*
 * Collects one recipient for a timeline item, putting the current user at the front of the list
 * and appending everyone else.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal class TimelineUserCallback(val outer: TimelineUserRetriever,
                                    val toUsers: ArrayList<UserTag>) : SuccessCallback<UserTag, ForEachOp> {

    override fun run(params: SuccessParams<UserTag>): Deferred<ForEachOp> {
        return defer<ForEachOp> {
            // The current user is always listed first.
            if ((params.value as UserTag).id == outer.outer.outer.currentUserId) {
                toUsers.add(0, params.value as UserTag)
            } else {
                toUsers.add(params.value as UserTag)
            }
            ForEachOp.CONTINUE
        }
    }

}
