/*
 * Produces a TimelineShareEntry for a document. Given the author from an earlier promise, it
 * fetches the user for each id in sharedWith through promiseForEach and collects them into a fresh
 * list. ShareEntryCallback and then ShareEntryBuilder combine the author, those users and the
 * document fields.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.TimelineShareEntry
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.ForEachParams
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.kotlin.promiseForEach

internal class SharedEntryCallback(val core: UserSessionCore,
                                   val sharedWith: List<Long>,
                                   val documentId: Long,
                                   val extension: String,
                                   val pageCount: Int) : SuccessCallback<UserTag, TimelineShareEntry> {

    override fun run(params: SuccessParams<UserTag>): Deferred<TimelineShareEntry> {
        // Local per-element step: it looks up one user id and lets SharedUsersCallback append the
        // result to the loop's accumulator list, params.operand.
        class SharedUserRetriever : (ForEachParams<Long, ArrayList<UserTag>>) ->
        Deferred<ForEachOp> {
            override fun invoke(params: ForEachParams<Long, ArrayList<UserTag>>)
                    : Deferred<ForEachOp> {
                return core.promiseRetrieveUser(params.value)
                        .succeeded(SharedUsersCallback(params.operand))
                        .get(params)
            }
        }
        // A new ArrayList is created on each run, so separate runs never share users; the outer
        // params serves as the cancel state for the whole loop.
        return promiseForEach(sharedWith, ArrayList<UserTag>(), SharedUserRetriever())
                .succeeded(ShareEntryCallback(this, params.value as UserTag))
                .get(params as TaggedCancelState)
    }

}
