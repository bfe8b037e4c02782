/*
 * Pairs a sink with the wanted lock state, and on invoke returns a promise that
 * UpdateScreenLockedWhenAction carries out through promiseWhen.
 */
package tv.dratenix.loilonote.session

import kotlin.Unit
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.promiseWhen

class UpdateScreenLockedAction(
        val sink: CourseChannelSink,
        val isLocked: Boolean
) : () -> Promise<Unit> {
    override fun invoke(): Promise<Unit> {
        return promiseWhen(UpdateScreenLockedWhenAction(this))
    }
}
