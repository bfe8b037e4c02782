/*
 * Builds the course identifier string sent with a user status report, reading the session's course
 * channel on the UI thread.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi

internal class ReportUserStatusWhen(private val session: UserSession) : (WhenParams) -> Deferred<String> {
    override fun invoke(params: WhenParams): Deferred<String> {
        return callOnUi<String> {
            session.courseChannel?.run {
                // With apiVersion 13 and courseId 0 the result is "self-study". With apiVersion 12
                // and courseId 0 it is "0". With no course channel it is also "0".
                if (session.signedInUser.apiVersion > 12 && courseId == 0L) {
                    return@callOnUi "self-study"
                } else {
                    return@callOnUi courseId.toString()
                }
            }

            0.toString()
        }
    }
}
