/*
 * Receives the finish of storing a clip's drawn data set: a canceled result is dropped, a failure
 * is logged as a warning and the clip's refresh is handed to runOnUi, and success is only logged.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.FinishCallback
import tv.dratenix.promise.FinishParams
import tv.dratenix.promise.ResultParams
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

/**
 * 描画データセット保存の完了を受け取るコールバック。
 */
internal class BaseClipStoreDrawnCallback<TOut>(private val clip: BaseClip<*>) : FinishCallback<Unit> {
  override fun run(params: FinishParams<Unit>) {
    val result = (params as ResultParams<Unit>).asResult()

    if (result.cancelToken.isCanceled) {
      return
    }

    val error = result.exception
    if (error != null) {
      LoiLog.w("Failed to store drawn data set.", error)
      runOnUi { clip.refresh() }
    } else
      LoiLog.d("Finish storeDrawn")
  }
}
