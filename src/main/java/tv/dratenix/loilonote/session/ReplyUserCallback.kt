/*
 * Starts the reply-entry chain. Given the authoring user from an earlier promise, it looks up the
 * replied-to user by id. ReplyAuthorCallback and then ReplyEntryBuilder combine both users with
 * the document and submission fields held here.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.TimelineReplyEntry
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.TaggedCancelState

/**
 * Holds the document and submission values that ReplyEntryBuilder later reads through
 * ReplyAuthorCallback.outer.
 */
internal class ReplyUserCallback(val core: UserSessionCore,
                                 val repliedAuthorId: Long,
                                 val documentId: Long,
                                 val extension: String,
                                 val pageCount: Int,
                                 val commentSnapshotId: Long,
                                 val submissionNumber: Long,
                                 val submissionMessage: String,
                                 val hideAuthor: Boolean) : SuccessCallback<UserTag, TimelineReplyEntry> {

    /**
     * The incoming params is cast to TaggedCancelState and passed to get, so the nested user
     * lookup runs under the same cancel state as this callback.
     */
    override fun run(params: SuccessParams<UserTag>): Deferred<TimelineReplyEntry> {
        return core.promiseRetrieveUser(repliedAuthorId)
                .succeeded(ReplyAuthorCallback(this, params.value as UserTag))
                .get(params as TaggedCancelState)
    }

}
