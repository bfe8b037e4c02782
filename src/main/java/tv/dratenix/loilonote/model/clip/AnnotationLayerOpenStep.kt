/*
 * Opens a DrawnDataProvider from the Source built by the previous step and hands the provider to
 * the next step. The optional progress callback is forwarded to the load unchanged, so a null
 * callback reaches promiseOpen as null.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.Progress
import android.content.Context
import tv.dratenix.loilonote.session.DrawnDataProvider
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams

/**
 * DrawnDataProvider.Source を使って DrawnDataProvider を作成するステップ．
 *
 * @param[context] Android コンテキスト．
 * @param[onProgress] ロードステータスを受け取るコールバック．
 */
class AnnotationLayerOpenStep(context: Context, onProgress: ((Transfer<Progress>) -> Unit)?): SuccessCallback<DrawnDataProvider.Source, DrawnDataProvider>
{
    private val context = context
    private val onProgress = onProgress

    override fun run(params: SuccessParams<DrawnDataProvider.Source>): Deferred<DrawnDataProvider>
    {
        // get(params) turns the open promise into the Deferred that this step returns.
        return DrawnDataProvider.promiseOpen(context, params.value, onProgress).get(params)
    }
}
