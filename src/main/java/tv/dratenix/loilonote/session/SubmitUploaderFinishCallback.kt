package tv.dratenix.loilonote.session

import tv.dratenix.promise.FinishCallback
import tv.dratenix.promise.FinishParams
import tv.dratenix.support.LoiLog

/**
 * Last callback of the submit uploader's chain. It handles success, failure and cancellation
 * alike, and only ever logs.
 */
internal object SubmitUploaderFinishCallback : FinishCallback<Unit> {
    override fun run(params: FinishParams<Unit>) {
        val result = params.asResult()
        // Cancellation is expected during shutdown and is not logged.
        if (result.cancelToken.isCanceled) {
            return
        }
        val exception = result.exception
        if (exception != null) {
            // Errors are only logged; nothing restarts the uploader from here.
            LoiLog.w("Submit upload thread error occurred.", exception)
        }
    }
}
