/*
 * Wraps a sink so that invoking it returns a promise, built by promiseWhen, that resets the sink's
 * state.
 */
package tv.dratenix.loilonote.session

import kotlin.Unit
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.promiseWhen

class ResetStateAction(val sink: CourseChannelSink) : () -> Promise<Unit> {
    override fun invoke(): Promise<Unit> {
        return promiseWhen(ResetStateWhenAction(this))
    }
}
