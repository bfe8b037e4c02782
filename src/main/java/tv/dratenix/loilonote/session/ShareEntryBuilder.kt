/*
 * Builds the TimelineShareEntry once the shared-with users have been gathered, taking the document
 * fields from SharedEntryCallback by way of ShareEntryCallback.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.TimelineShareDocument
import tv.dratenix.loilonote.model.TimelineShareEntry
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.SuccessParams

internal class ShareEntryBuilder(val outer: ShareEntryCallback, val param: SuccessParams<ArrayList<UserTag>>) :
        () -> TimelineShareEntry {

    /**
     * param.value is the accumulator list that SharedUsersCallback filled during promiseForEach.
     */
    override fun invoke(): TimelineShareEntry {
        return TimelineShareEntry(
                TimelineShareDocument(
                        outer.outer.documentId,
                        outer.outer.extension,
                        outer.outer.pageCount),
                outer.author,
                param.value)
    }

}
