/*
 * A stateless for-each success callback for the inner collective standard send back that ignores
 * its input and always continues the loop.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.deferSuccess

/*****************************************************************************************
 * CollectiveStandardSendBackInnerContinueCallback
 *****************************************************************************************/

internal object CollectiveStandardSendBackInnerContinueCallback : SuccessCallback<Any?, ForEachOp> {
    /**
     * Because params are unused, one object instance is enough for all iterations.
     */
    override fun run(params: SuccessParams<Any?>): Deferred<ForEachOp> = deferSuccess(ForEachOp.CONTINUE)
}
