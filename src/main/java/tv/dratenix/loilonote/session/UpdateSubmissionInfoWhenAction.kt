/*
 * Applies a submission number and message to every channel of a sink and posts an UPDATE
 * SubmissionMessageEvent when any channel reports a change. Updates run under the channel lock;
 * the event is posted after it is released.
 */
package tv.dratenix.loilonote.session

import kotlin.Unit
import kotlin.concurrent.withLock

import tv.dratenix.loilonote.model.SubmissionMessageEvent
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess

class UpdateSubmissionInfoWhenAction(
        private val action: UpdateSubmissionInfoAction
) : (WhenParams) -> Deferred<Unit> {
    override fun invoke(it: WhenParams): Deferred<Unit> {
        val sink = action.sink
        // While the submissions flag is set, the open submissions are loaded again and that
        // promise's deferred is returned instead.
        if (sink.isSubmissionsLoaded.get()) {
            return sink.promiseLoadOpenSubmissions().get(it)
        }
        var updated = false
        with(sink.channelsLock) {
            withLock {
                // A closed sink ends here with success, leaving channels and the bus alone.
                if (sink.isClosed.get()) return deferSuccess(Unit)
                sink.channels.forEach {
                    // A true return from any one channel is enough to post the event.
                    if (it.updateSubmissionInfo(action.submissionNumber, action.message)) {
                        updated = true
                    }
                }
            }
        }
        if (updated) {
            sink.session.bus.post(SubmissionMessageEvent(
                    sink.courseId,
                    SubmissionMessageEvent.Action.UPDATE
            ))
        }
        return deferSuccess(Unit)
    }
}
