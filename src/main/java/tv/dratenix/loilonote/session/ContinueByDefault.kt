/*
 * Yields ForEachOp.CONTINUE, used when a timeline entry's type is not handled.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.ForEachOp

internal object ContinueByDefault : () -> ForEachOp {

    override fun invoke(): ForEachOp {
        return ForEachOp.CONTINUE
    }

}
