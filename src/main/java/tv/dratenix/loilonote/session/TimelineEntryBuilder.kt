/*
 * Final step for one timeline item: it appends a TimelineEntry, built from the document fields,
 * the sender and the gathered recipients, to the entries list owned by TimelineSharedCallback. It
 * returns CONTINUE so the enclosing loop proceeds.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.TimelineEntry
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.SuccessParams

internal class TimelineEntryBuilder(val outer: TimelineEntryCallback, val param: SuccessParams<ArrayList<UserTag>>) :
        () -> ForEachOp {

    override fun invoke(): ForEachOp {
        outer.outer.entries.add(
                TimelineEntry(outer.outer.timestamp,
                        outer.outer.documentId,
                        outer.outer.pageCount,
                        outer.fromUser,
                        param.value as List<UserTag>,
                        outer.outer.isRead))
        return ForEachOp.CONTINUE
    }

}
