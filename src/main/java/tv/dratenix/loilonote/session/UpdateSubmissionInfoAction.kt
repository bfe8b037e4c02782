/*
 * Bundles a sink, a submission number and a message, and on invoke returns a promise that
 * UpdateSubmissionInfoWhenAction carries out through promiseWhen.
 */
package tv.dratenix.loilonote.session

import kotlin.Unit
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.promiseWhen

class UpdateSubmissionInfoAction(
        val sink: CourseChannelSink,
        val submissionNumber: Long,
        val message: String
) : () -> Promise<Unit> {
    override fun invoke(): Promise<Unit> {
        return promiseWhen(UpdateSubmissionInfoWhenAction(this))
    }
}
