/*
 * Handles the end of a document thumbnail update on the UI thread. If the update was canceled, the
 * callback returns quietly. An exception is logged as a warning, and a true result refreshes the
 * clip it reaches through source.action.callback.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.FinishCallback
import tv.dratenix.promise.FinishParams
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

/**
 * 拡張レイヤーと対になった DrawnDataProvider の
 * サムネイル更新が完了したタイミングで clip のリフレッシュを行うコールバック．
 */
internal class DrawnLayerStoreCallback<TOut>(private val source: DrawnLayerSource)
    : FinishCallback<Boolean>
{
    override fun run(params: FinishParams<Boolean>)
    {
        runOnUi {
            val result = params.asResult()
            if (result.cancelToken.isCanceled) {
                return@runOnUi
            }

            if (result.exception != null) {
                LoiLog.w("Failed to update document thumbnail.", result.exception)
            } else if (result.value) {
                LoiLog.d("Finish update document thumbnail.")

                // A false result skips both the debug log and the refresh.
                this.source.action.callback.clip.refresh()
            }
        }
    }
}
