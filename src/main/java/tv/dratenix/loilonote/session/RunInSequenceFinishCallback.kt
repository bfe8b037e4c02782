/*
 * Finish callback that, under the sink's channel lock, removes the canceller in the atomic
 * reference from the sink's running collection. Its params are not read, so every outcome removes
 * it the same way.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicReference

import kotlin.Unit
import kotlin.concurrent.withLock

import tv.dratenix.promise.Canceller
import tv.dratenix.promise.FinishCallback
import tv.dratenix.promise.FinishParams

class RunInSequenceFinishCallback<TOut>(
        private val cancellerHolder: AtomicReference<Canceller>,
        private val sink: CourseChannelSink,
        private val f: () -> Unit
) : FinishCallback<Unit> {
    override fun run(params: FinishParams<Unit>) {
        sink.channelsLock.withLock {
            // An empty holder yields null, and then nothing is removed.
            cancellerHolder.get()?.let {
                sink.running.remove(it)
            }
        }
    }
}
