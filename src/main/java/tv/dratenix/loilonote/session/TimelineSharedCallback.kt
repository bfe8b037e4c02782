/*
 * Handles one timeline item. Given the sender from an earlier promise, it turns every id in
 * sharedWith into a user through TimelineUserRetriever and TimelineUserCallback.
 * TimelineEntryCallback then appends the finished TimelineEntry to entries.
 */
package tv.dratenix.loilonote.session

import java.util.Date
import tv.dratenix.loilonote.model.TimelineEntry
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.kotlin.promiseForEach

internal class TimelineSharedCallback(val outer: TimelineForEachFunction,
                                      val sharedWith: List<Long>,
                                      val entries: ArrayList<TimelineEntry>,
                                      val timestamp: Date?,
                                      val documentId: Long,
                                      val pageCount: Int,
                                      val isRead: Boolean) : SuccessCallback<UserTag, ForEachOp> {

    override fun run(params: SuccessParams<UserTag>): Deferred<ForEachOp> {
        // Each item gets its own recipient list, while entries is shared and only appended to;
        // params is reused as the cancel state for the loop.
        return promiseForEach(sharedWith, ArrayList<UserTag>(), TimelineUserRetriever(this))
                .succeeded(TimelineEntryCallback(this, params.value as UserTag))
                .get(params as TaggedCancelState)
    }

}
