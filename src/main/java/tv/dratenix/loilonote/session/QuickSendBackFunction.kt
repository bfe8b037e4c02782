/*
 * Runs a quick send-back as one promise chain driven by a three-stage progress composer shared
 * with the helper lambdas. The user function built from this object runs first. On success the
 * finished progress is reported and the response passed on. On failure the page lambda takes over
 * with the same composer.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.utils.ProgressComposer

internal class QuickSendBackFunction(
    val core: UserSessionCore,
    val documentId: Long,
    val author: UserTag,
    val onProgress: (Transfer<Progress>) -> Unit,
    val pageCount: Int
) : (WhenParams) -> Deferred<ResponseJsonObject> {
    override fun invoke(whenParams: WhenParams): Deferred<ResponseJsonObject> {
        val pc = ProgressComposer(3)

        pc.next(1)

        return core.promiseRunUserFunction(
            QuickSendBackTokenLambda(this, pc),
            listOf(500)
        ).succeeded(object : SuccessCallback<ResponseJsonObject, ResponseJsonObject> {
            override fun run(params: SuccessParams<ResponseJsonObject>): Deferred<ResponseJsonObject> {
                // Reports the composer's finished progress with the success params, then returns
                // those params unchanged as the chain's result.
                onProgress.invoke(Transfer(params, pc.finish()))
                return params.asDeferred()
            }
        }).failed(QuickSendBackPageLambda(this, pc)).get(whenParams)
    }
}
