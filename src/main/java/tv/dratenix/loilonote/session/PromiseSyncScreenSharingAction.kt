/*
 * Runs as a deferred body for one received screen-sharing command: it posts a ScreenSharingEvent
 * with the sink's course id and the command onto the session bus. It reaches the sink through the
 * callback that built it.
 */
package tv.dratenix.loilonote.session

import kotlin.Unit
import tv.dratenix.promise.SuccessParams

class PromiseSyncScreenSharingAction(
        private val callback: PromiseSyncScreenSharingCallback,
        private val params: SuccessParams<ScreenSharingCommand>
) : () -> Unit {
    override fun invoke() {
        callback.sink.session.bus.post(
                ScreenSharingEvent(
                        callback.sink.courseId,
                        params.value
                )
        )
        // A started screen share switches the network adapter to short polling
        if (params.value is ScreenSharingCommands.Start) {
            callback.sink.networkAdapterAcceralator.startShortPolling()
        }
    }

}
