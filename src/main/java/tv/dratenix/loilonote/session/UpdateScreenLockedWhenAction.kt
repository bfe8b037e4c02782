/*
 * Applies a screen-lock state to every channel of a sink. Channels are set under the channel lock,
 * and a SCREEN_LOCK CourseInfoEvent is posted after the lock is released, only if some channel
 * changed.
 */
package tv.dratenix.loilonote.session

import kotlin.Unit
import kotlin.concurrent.withLock

import tv.dratenix.loilonote.model.CourseInfoEvent
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess

class UpdateScreenLockedWhenAction(
        private val action: UpdateScreenLockedAction
) : (WhenParams) -> Deferred<Unit> {
    override fun invoke(it: WhenParams): Deferred<Unit> {
        val sink = action.sink
        // Without loaded course info, fetch and import it instead of patching channels
        if (!sink.isInfoLoaded.get()) {
            return sink.promiseGetAndImportCourseInfo().get(it)
        }
        var updated = false
        with(sink.channelsLock) {
            withLock {
                // A closed sink returns success without touching channels or posting.
                if (sink.isClosed.get()) return deferSuccess(Unit)
                sink.channels.forEach {
                    // getAndSetScreenLocked returns the old value; old false with a new true marks
                    // a change.
                    if (it.getAndSetScreenLocked(action.isLocked) != action.isLocked) {
                        updated = true
                    }
                }
            }
        }
        if (updated)
            sink.session.bus.post(CourseInfoEvent(
                    sink.courseId,
                    CourseInfoEvent.Action.SCREEN_LOCK
            ))
        return deferSuccess(Unit)
    }
}
