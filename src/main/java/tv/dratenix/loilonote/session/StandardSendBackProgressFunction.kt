/*
 * Feeds each progress step through the stage's shared composer and forwards only non-null composed
 * values, paired with the fixed result, to the outer onProgress.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.Transfer

private class StandardSendBackProgressFunction(
    private val stage: SendBackSuccessCallback,
    private val simplifiedResult: SuccessParams<*>
) : (Progress) -> Unit {
    override fun invoke(step: Progress) {
        stage.progressComposer.compose(step)?.also {
            stage.outer.onProgress.invoke(Transfer(simplifiedResult, it))
        }
    }
}
