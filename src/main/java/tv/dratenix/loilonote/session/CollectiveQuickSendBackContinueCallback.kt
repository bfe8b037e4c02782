/*
 * A stateless success callback for a for-each loop that ignores the value it receives and always
 * tells the loop to continue.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.deferSuccess

/*****************************************************************************************
 * CollectiveQuickSendBackContinueCallback
 *****************************************************************************************/

internal object CollectiveQuickSendBackContinueCallback : SuccessCallback<Any?, ForEachOp> {
    override fun run(params: SuccessParams<Any?>): Deferred<ForEachOp> {
        // The params are never read, so this single shared object can serve any iteration.
        return deferSuccess(ForEachOp.CONTINUE)
    }
}
