/*
 * Reports the user's screen-receiver ready status, merging calls that arrive close together. Each
 * call stores the newest status in a shared pending slot. One repeating loop on
 * SCREEN_RECEIVER_STATE_REPORTER takes that status and sends it, skipping any status equal to the
 * last one sent. The loop's until check runs on the UI thread and clears the report handle when
 * nothing is pending, which lets a later call start a new loop.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseRepeat

internal class ReportScreenReceiverReadyStatusTask(
    val session: UserSession,
    val courseId: Long,
    val screenSharingId: String,
    val isReadied: Boolean
) : () -> Unit {
    override fun invoke() {
        // Overwriting the slot drops any status not yet taken, so only the newest one is reported.
        session.myPendingScreenReceiverReadyStatus.set(UserSession.MyScreenReceiverReadyStatus(
            courseId,
            screenSharingId,
            isReadied
        ))

        // A running loop will pick up the new status, so a second loop starts only when no handle
        // exists.
        if (session.myScreenReceiverReadyStatusReportHandle == null) {
            session.myScreenReceiverReadyStatusReportHandle =
                promiseRepeat { repeatParams ->
                    val status = session.myPendingScreenReceiverReadyStatus.getAndSet(null)
                    // Either nothing is pending or the status repeats the last one sent, so this
                    // round ends without a server call.
                    if (status == null || status == session.myLastScreenReceiverReadyStatus.get()) {
                        return@promiseRepeat deferSuccess(Unit)
                    }

                    session.core.promiseReportScreenSharingReadyStatus(
                        status.courseId,
                        status.screenSharingId,
                        status.isReadied
                    ).succeeded { _ -> defer {
                        // The status is recorded only after a successful report, so a status whose
                        // report failed is not skipped if it is stored again.
                        session.myLastScreenReceiverReadyStatus.set(status)
                    } }.get(repeatParams)
                }.until { params ->
                    // Keep repeating while another status is still waiting to be reported.
                    callOnUi<Boolean> {
                        val result = params.asResult()
                        if (result.cancelToken.isCanceled) {
                            return@callOnUi true
                        }

                        val error = result.exception

                        // An error is posted to the bus and then handled like success: the loop
                        // keeps going only if another status is waiting.
                        if (error != null) {
                            session.core.bus.post(
                                ExceptionEvent(error)
                            )

                            val hasStatus = session.myPendingScreenReceiverReadyStatus.get() != null
                            if (!hasStatus) {
                                session.myScreenReceiverReadyStatusReportHandle = null
                            }
                            return@callOnUi !hasStatus
                        }

                        val hasStatus = session.myPendingScreenReceiverReadyStatus.get() != null
                        if (!hasStatus) {
                            session.myScreenReceiverReadyStatusReportHandle = null
                        }
                        !hasStatus
                    }
                }.finish {  }.submitOn(UserSession.SCREEN_RECEIVER_STATE_REPORTER)
        }
    }
}
