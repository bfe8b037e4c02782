package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.Timeline
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.utils.kotlin.*

internal class TimelineFetchCallback(val core: UserSessionCore, val before: Long?) : SuccessCallback<ResponseJsonObject, Timeline> {
	override fun run(params: SuccessParams<ResponseJsonObject>): Deferred<Timeline> {
		val response = params.value as ResponseJsonObject
		val body = response.body
		val oldest = body.getNamedBoolean("oldest")
		// The documents are reversed before the loop, and each callback appends, so the final list
		// comes newest first, in reverse server order; TimelineFragment asks for the next page before
		// the last entry. Non-object elements are skipped; a missing array yields an empty timeline.
		val timelineData = body.getNamedArray("documents")?.reversed()?.mapNotNull { it.safeAsJsonObject() } ?: emptyList()
		val currentUserId = core.signedInUser.user.userId
		// Each entry is appended to the one shared ArrayList passed here as the operand.
		return promiseForEach(timelineData, ArrayList(), TimelineForEachFunction(this, currentUserId))
				.succeeded(TimelineSuccessCallback(this, oldest))
				.get(params)
	}
}
