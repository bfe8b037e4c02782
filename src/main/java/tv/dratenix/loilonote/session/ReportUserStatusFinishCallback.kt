/*
 * Finish callback for the user status report. On the UI thread it clears the report handle and
 * schedules the next reportUserStatus call after USER_STATUS_REPORTER_INTERVAL_MILLS, whether the
 * report succeeded or failed.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.FinishCallback
import tv.dratenix.promise.FinishParams
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

internal class ReportUserStatusFinishCallback(private val session: UserSession) : FinishCallback<Unit> {
    override fun run(params: FinishParams<Unit>) {
        runOnUi {
            val result = params.asResult()
            // A canceled report schedules nothing, so the periodic chain stops here.
            if (result.cancelToken.isCanceled) {
                return@runOnUi
            }

            if (result.exception != null) {
                session.userStatusReportHandle = null

                // A failure is only logged; the retry waits the same interval as a normal repeat.
                LoiLog.w("Failed to report user status.", result.exception)

                session.userStatusReportDelayHandle = postOnUiWithCancel({
                    // The delay handle is cleared before the next report starts, because the delay
                    // has already fired.
                    session.userStatusReportDelayHandle = null
                    session.reportUserStatus()
                }, USER_STATUS_REPORTER_INTERVAL_MILLS)

                return@runOnUi
            }

            session.userStatusReportHandle = null

            session.userStatusReportDelayHandle = postOnUiWithCancel({
                session.userStatusReportDelayHandle = null
                session.reportUserStatus()
            }, USER_STATUS_REPORTER_INTERVAL_MILLS)
        }
    }
}
