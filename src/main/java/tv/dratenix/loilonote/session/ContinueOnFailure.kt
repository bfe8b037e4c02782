/*
 * Yields ForEachOp.CONTINUE after a shared-entry lookup fails, so iteration keeps going.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.ForEachOp

internal object ContinueOnFailure : () -> ForEachOp {

    override fun invoke(): ForEachOp {
        return ForEachOp.CONTINUE
    }

}
