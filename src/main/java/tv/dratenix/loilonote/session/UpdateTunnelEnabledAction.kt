/*
 * Pairs a sink with the wanted tunnel state, and on invoke returns a promise that
 * UpdateTunnelEnabledWhenAction carries out through promiseWhen.
 */
package tv.dratenix.loilonote.session

import kotlin.Unit
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.promiseWhen

class UpdateTunnelEnabledAction(
        val sink: CourseChannelSink,
        val isEnabled: Boolean
) : () -> Promise<Unit> {
    override fun invoke(): Promise<Unit> {
        return promiseWhen(UpdateTunnelEnabledWhenAction(this))
    }
}
