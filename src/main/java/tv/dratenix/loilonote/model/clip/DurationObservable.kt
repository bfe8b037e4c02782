/*
 * Holds a duration in microseconds that observers can watch. The setter stores the new value and
 * reads back the old one in a single atomic getAndSet. It notifies every registered
 * DurationObserver only when the two values differ, so setting the same duration again fires no
 * callback.
 */
package tv.dratenix.loilonote.model.clip

import java.util.concurrent.atomic.AtomicLong
import tv.dratenix.media.DurationAdapter
import tv.dratenix.media.DurationObserver
import tv.dratenix.utils.ConcurrentObservable

class DurationObservable(durationUs: Long) : DurationAdapter {
    private val observable = ConcurrentObservable<DurationObserver>()

    private val _durationUs = AtomicLong(durationUs)

    override fun getDurationUs(): Long = _durationUs.get()
        fun setDurationUs(value: Long) {
            val oldValue = _durationUs.getAndSet(value)

            if (oldValue != value) {
                observable.notifyEach(DurationObserver::onDurationChanged)
            }
        }

    override fun registerObserver(observer: DurationObserver) {
        observable.registerObserver(observer)
    }

    override fun unregisterObserver(observer: DurationObserver) {
        observable.unregisterObserver(observer)
    }
}
