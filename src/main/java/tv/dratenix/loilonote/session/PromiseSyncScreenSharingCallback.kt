/*
 * Success callback that wraps each screen-sharing command a promise resolves with in defer,
 * together with this callback, as a PromiseSyncScreenSharingAction.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

class PromiseSyncScreenSharingCallback(val sink: CourseChannelSink) : SuccessCallback<ScreenSharingCommand, Unit> {
    override fun run(params: SuccessParams<ScreenSharingCommand>): Deferred<Unit> {
        return defer(PromiseSyncScreenSharingAction(this, params))
    }
}
