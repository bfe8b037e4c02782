/*
 * Runs after promiseForEach has collected the shared-with users and defers ShareEntryBuilder. It
 * carries the author taken from the promise that SharedEntryCallback was chained to.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.TimelineShareEntry
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal class ShareEntryCallback(val outer: SharedEntryCallback, val author: UserTag) :
        SuccessCallback<ArrayList<UserTag>, TimelineShareEntry> {

    override fun run(params: SuccessParams<ArrayList<UserTag>>): Deferred<TimelineShareEntry> {
        return defer(ShareEntryBuilder(this, params))
    }

}
