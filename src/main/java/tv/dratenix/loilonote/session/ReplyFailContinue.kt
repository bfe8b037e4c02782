package tv.dratenix.loilonote.session

import tv.dratenix.promise.ForEachOp

/**
 * Lets the loop continue, so one failed reply skips only that entry.
 */
internal object ReplyFailContinue : () -> ForEachOp {
	override operator fun invoke(): ForEachOp {
		return ForEachOp.CONTINUE
	}
}
