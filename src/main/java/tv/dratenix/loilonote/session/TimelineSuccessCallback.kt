package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.Timeline
import tv.dratenix.loilonote.model.TimelineEntry
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

/**
 * Carries the server's "oldest" flag from the response through to the Timeline built afterwards.
 */
internal class TimelineSuccessCallback(val parent: TimelineFetchCallback, val oldest: Boolean) : SuccessCallback<ArrayList<TimelineEntry>, Timeline> {
	override fun run(params: SuccessParams<ArrayList<TimelineEntry>>): Deferred<Timeline> {
		// Building the Timeline is deferred so it runs inside the promise chain.
		return defer(TimelineResultProducer(this, params))
	}
}
