/*
 * Holds channel sinks keyed by string and closes each sink in the map when the context itself is
 * closed.
 */
package tv.dratenix.loilonote.session

import android.support.v4.util.ArrayMap

import java.io.Closeable

class CourseSubscriptionContext : Closeable {
    val subscriptions = ArrayMap<String, CourseChannelSink>()

    override fun close() {
        for (sink in subscriptions.values) {
            sink.close()
        }
    }
}
