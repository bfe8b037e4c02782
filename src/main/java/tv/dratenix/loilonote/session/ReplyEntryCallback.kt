package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.TimelineOnApi12Entry
import tv.dratenix.loilonote.model.TimelineReplyEntry
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import java.util.Date

internal class ReplyEntryCallback(val entryArray: ArrayList<TimelineOnApi12Entry>, val timestamp: Date?, val entryId: Long, val type: String) : SuccessCallback<TimelineReplyEntry, ForEachOp> {
	override fun run(params: SuccessParams<TimelineReplyEntry>): Deferred<ForEachOp> {
		return defer(object : () -> ForEachOp {
			override fun invoke(): ForEachOp {
				// Inserting at index 0 undoes the earlier reversal. A reply fills only the reply
				// slot; the other three slots stay null.
				entryArray.add(0, TimelineOnApi12Entry(timestamp, entryId, type, (params.value as TimelineReplyEntry).author, params.value as TimelineReplyEntry, null, null, null, false))
				// Returning CONTINUE lets the for-each go on to the next document.
				return ForEachOp.CONTINUE
			}
		})
	}
}
