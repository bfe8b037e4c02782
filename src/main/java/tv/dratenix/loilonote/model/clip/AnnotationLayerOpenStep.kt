package tv.dratenix.loilonote.model.clip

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
class AnnotationLayerOpenStep(context: Context, onProgress: ProgressReporter?): Then<DrawnDataProvider>
{
    private val context = context
    private val onProgress = onProgress

    override fun run(params: SuccessParams): Deferred<DrawnDataProvider>
    {
        // Passing params to get ties the open to this chain, so cancelling the chain cancels the
        // open. The progress callback may be null.
        return DrawnDataProvider.promiseOpen(context, params.value, onProgress).get(params)
    }
}
