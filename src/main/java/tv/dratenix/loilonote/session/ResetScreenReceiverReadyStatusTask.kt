/*
 * Cancels any running ready-status report loop, then clears the last reported status on
 * SCREEN_RECEIVER_STATE_REPORTER, so the next status is sent even if it is unchanged.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseWhen

internal class ResetScreenReceiverReadyStatusTask(private val session: UserSession) : () -> Unit {
    override fun invoke() {
        session.myScreenReceiverReadyStatusReportHandle?.cancel()
        session.myScreenReceiverReadyStatusReportHandle = null

        promiseWhen { defer {
            session.myLastScreenReceiverReadyStatus.set(null)
        } }.finish {  }.submitOn(UserSession.SCREEN_RECEIVER_STATE_REPORTER)
    }
}
