/*
 * Runs once the recipients of one timeline item are collected and defers TimelineEntryBuilder. It
 * holds fromUser, the user from the promise that TimelineSharedCallback was chained to.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal class TimelineEntryCallback(val outer: TimelineSharedCallback,
                                     val fromUser: UserTag) : SuccessCallback<ArrayList<UserTag>, ForEachOp> {

    override fun run(params: SuccessParams<ArrayList<UserTag>>): Deferred<ForEachOp> {
        return defer(TimelineEntryBuilder(this, params))
    }

}
