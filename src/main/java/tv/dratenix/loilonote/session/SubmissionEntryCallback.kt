package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.TimelineOnApi12Entry
import tv.dratenix.loilonote.model.TimelineSubmissionEntry
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import java.util.Date

internal class SubmissionEntryCallback(val entryArray: ArrayList<TimelineOnApi12Entry>, val timestamp: Date?, val entryId: Long, val type: String) : SuccessCallback<TimelineSubmissionEntry, ForEachOp> {
	override fun run(params: SuccessParams<TimelineSubmissionEntry>): Deferred<ForEachOp> {
		return defer(object : () -> ForEachOp {
			override fun invoke(): ForEachOp {
				// Index 0 keeps server order. A submission fills only the submission slot; the
				// other slots stay null.
				entryArray.add(0, TimelineOnApi12Entry(timestamp, entryId, type, (params.value as TimelineSubmissionEntry).author, null, params.value as TimelineSubmissionEntry, null, null, false))
				// Returning CONTINUE moves the loop on to the next document.
				return ForEachOp.CONTINUE
			}
		})
	}
}
