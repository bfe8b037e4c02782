package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.kotlin.runOnUi

/**
 * Failure step of storeDrawn(): lowers the drawnStoring flag on the UI thread, then passes the
 * failure on to the finish step.
 */
internal class StoreDrawnWhenFailed(val owner: BaseClip<*>) : FailCallback<Unit> {
    override fun run(params: FailParams<Unit>): Deferred<Unit> {
        // The reset is handed to the UI thread and not awaited here.
        runOnUi(ResetDrawnStoring(this))
        // The failure is passed on unchanged, so the finish step still sees the error and not a
        // success.
        return params.asDeferred()
    }
}
