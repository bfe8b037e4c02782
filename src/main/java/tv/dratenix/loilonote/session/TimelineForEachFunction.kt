package tv.dratenix.loilonote.session

import com.google.gson.JsonObject
import tv.dratenix.loilonote.model.TimelineEntry
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.ForEachParams
import tv.dratenix.utils.kotlin.*

internal class TimelineForEachFunction(val parent: TimelineFetchCallback, val currentUserId: Long) : (ForEachParams<JsonObject, ArrayList<TimelineEntry>>) -> Deferred<ForEachOp> {
	override operator fun invoke(params: ForEachParams<JsonObject, ArrayList<TimelineEntry>>): Deferred<ForEachOp> {
		val operand = params.operand
		val value = params.value
		val entryId = value.getNamedLong("id")
		val authorId = value.getNamedLong("author_id")
		val timestamp = value.getNamedDateTimeISO8601("timestamp")
		val isRead = value.getNamedBoolean("is_read")
		val pageCount = value.getNamedInt("page_count")
		val rawSharedWith = value.getNamedArray("shared_with")
		// Null elements and ids that parse to zero are dropped, so a missing "shared_with" or one
		// holding only zeros gives an empty list.
		val sharedWith = rawSharedWith?.map { it.safeAsLong() }?.filter { it != 0L } ?: emptyList()
		// The author lookup runs first; the entry is built only after it resolves, inside
		// TimelineSharedCallback.
		return parent.core.promiseRetrieveUser(authorId)
				.succeeded(TimelineSharedCallback(this, sharedWith, operand, timestamp, entryId, pageCount, isRead))
				.get(params)
	}
}
