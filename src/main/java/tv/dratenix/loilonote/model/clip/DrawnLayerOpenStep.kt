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
class DrawnLayerOpenStep(context: Context, private val onProgress: ProgressReporter?)
    : Then<DrawnDataProvider>
{
    private val context = context

    override fun run(params: SuccessParams): Deferred<DrawnDataProvider> {
        // The open is bound to this chain through get(params), so cancelling the chain stops it.
        // onProgress may be null.
        return DrawnDataProvider.promiseOpen(context, params.value, onProgress).get(params)
    }
}
