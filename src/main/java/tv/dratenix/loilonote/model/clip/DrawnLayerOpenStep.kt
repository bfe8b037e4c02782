/*
 * Opens a DrawnDataProvider for the drawn, or extension, layer from the Source made by the
 * previous step and passes it on. Load progress goes to the optional callback, which may be null.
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
class DrawnLayerOpenStep(context: Context, private val onProgress: ((Transfer<Progress>) -> Unit)?)
    : SuccessCallback<DrawnDataProvider.Source, DrawnDataProvider>
{
    private val context = context

    override fun run(params: SuccessParams<DrawnDataProvider.Source>): Deferred<DrawnDataProvider> {
        // get(params) turns the open promise into the Deferred that this step returns.
        return DrawnDataProvider.promiseOpen(context, params.value, onProgress).get(params)
    }
}
