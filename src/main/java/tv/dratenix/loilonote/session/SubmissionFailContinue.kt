package tv.dratenix.loilonote.session

import tv.dratenix.promise.ForEachOp

/**
 * Lets the loop continue, so one failed submission skips only that entry.
 */
internal object SubmissionFailContinue : () -> ForEachOp {
	override operator fun invoke(): ForEachOp {
		return ForEachOp.CONTINUE
	}
}
