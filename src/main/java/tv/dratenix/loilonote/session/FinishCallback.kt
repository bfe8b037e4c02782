/*
 * Provides a watch callback whose only action is logging an info-level finish message.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.WatchCallback
import tv.dratenix.promise.WatchParams
import tv.dratenix.support.LoiLog

private object FinishCallback: WatchCallback<Unit> {
    override fun run(params: WatchParams<Unit>) {
        LoiLog.i("Finish.")
    }
}
