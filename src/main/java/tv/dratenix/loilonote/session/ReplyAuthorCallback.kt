/*
 * Second step of building a reply entry: it receives the replied-to user fetched by
 * ReplyUserCallback and defers ReplyEntryBuilder, which combines that user with the earlier
 * author.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.TimelineReplyEntry
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal class ReplyAuthorCallback(val outer: ReplyUserCallback, val author: UserTag) :
        SuccessCallback<UserTag, TimelineReplyEntry> {

    override fun run(params: SuccessParams<UserTag>): Deferred<TimelineReplyEntry> {
        // params.value is the user looked up for repliedAuthorId, while author is the user from
        // the promise that ReplyUserCallback was chained to.
        return defer(ReplyEntryBuilder(this, params.value as UserTag))
    }

}
