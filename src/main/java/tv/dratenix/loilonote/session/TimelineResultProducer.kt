package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.Timeline
import tv.dratenix.loilonote.model.TimelineEntry
import tv.dratenix.promise.SuccessParams

internal class TimelineResultProducer(val parent: TimelineSuccessCallback, private val params: SuccessParams<ArrayList<TimelineEntry>>) : () -> Timeline {
	override operator fun invoke(): Timeline {
		// The page counts as first when no "before" cursor was sent; the cast assumes the for-each
		// result list holds TimelineEntry items.
		return Timeline(parent.parent.before == null, parent.oldest, params.value as List<TimelineEntry>)
	}
}
