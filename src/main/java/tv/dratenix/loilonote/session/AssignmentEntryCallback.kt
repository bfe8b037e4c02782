package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.TimelineAssignmentEntry
import tv.dratenix.loilonote.model.TimelineOnApi12Entry
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import java.util.Date

internal class AssignmentEntryCallback(val entryArray: ArrayList<TimelineOnApi12Entry>, val timestamp: Date?, val entryId: Long, val type: String) : SuccessCallback<TimelineAssignmentEntry, ForEachOp> {
	override fun run(params: SuccessParams<TimelineAssignmentEntry>): Deferred<ForEachOp> {
		return defer(object : () -> ForEachOp {
			override fun invoke(): ForEachOp {
				// Index 0 keeps server order. An assignment fills only the assignment slot; the
				// other slots stay null.
				entryArray.add(0, TimelineOnApi12Entry(timestamp, entryId, type, (params.value as TimelineAssignmentEntry).author, null, null, params.value as TimelineAssignmentEntry, null, false))
				// Returning CONTINUE moves the loop on to the next document.
				return ForEachOp.CONTINUE
			}
		})
	}
}
