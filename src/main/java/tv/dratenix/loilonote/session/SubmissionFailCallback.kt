package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.kotlin.defer

internal object SubmissionFailCallback : FailCallback<ForEachOp> {
	/**
	 * Turns a failed submission lookup into CONTINUE, so the rest still loads.
	 */
	override fun run(params: FailParams<ForEachOp>): Deferred<ForEachOp> {
		return defer(SubmissionFailContinue)
	}
}
