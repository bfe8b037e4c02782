package tv.dratenix.loilonote.session

import tv.dratenix.promise.ForEachOp

/**
 * Lets the loop continue, so one failed assignment skips only that entry.
 */
internal object AssignmentFailContinue : () -> ForEachOp {
	override operator fun invoke(): ForEachOp {
		return ForEachOp.CONTINUE
	}
}
