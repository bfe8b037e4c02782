/*
 * Sets the tunnel-enabled flag on every channel of a sink under its channel lock. A TUNNEL_ENABLE
 * CourseInfoEvent follows only when at least one channel's previous value differed.
 */
package tv.dratenix.loilonote.session

import kotlin.Unit
import kotlin.concurrent.withLock

import tv.dratenix.loilonote.model.CourseInfoEvent
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess

class UpdateTunnelEnabledWhenAction(
        private val action: UpdateTunnelEnabledAction
) : (WhenParams) -> Deferred<Unit> {
    override fun invoke(it: WhenParams): Deferred<Unit> {
        val sink = action.sink
        // Without loaded course info, fetch and import it instead of patching channels
        if (!sink.isInfoLoaded.get())
            return sink.promiseGetAndImportCourseInfo().get(it)
        var updated = false
        with(sink.channelsLock) {
            withLock {
                // A closed sink returns success at once, with no channel changed.
                if (sink.isClosed.get()) return deferSuccess(Unit)
                sink.channels.forEach {
                    // The old value is compared; if every channel already held isEnabled, nothing
                    // is posted.
                    if (it.getAndSetTunnelEnabled(action.isEnabled) != action.isEnabled) {
                        updated = true
                    }
                }
            }
        }
        // Posting happens outside the lock, so bus handlers run without holding channelsLock.
        if (updated)
            sink.session.bus.post(CourseInfoEvent(
                    sink.courseId,
                    CourseInfoEvent.Action.TUNNEL_ENABLE
            ))
        return deferSuccess(Unit)
    }
}
