package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.kotlin.defer

internal object ReplyFailCallback : FailCallback<ForEachOp> {
	/**
	 * Turns a failed reply lookup into CONTINUE, so the timeline loads without that entry.
	 */
	override fun run(params: FailParams<ForEachOp>): Deferred<ForEachOp> {
		return defer(ReplyFailContinue)
	}
}
