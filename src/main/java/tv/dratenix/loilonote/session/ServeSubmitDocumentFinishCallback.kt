/*
 * Watch callback with no state that logs an informational "Finish." line each time it runs.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.WatchCallback
import tv.dratenix.promise.WatchParams
import tv.dratenix.support.LoiLog

private object ServeSubmitDocumentFinishCallback : WatchCallback<Unit> {
    override fun run(params: WatchParams<Unit>) {
        LoiLog.i("Finish.")
    }
}
