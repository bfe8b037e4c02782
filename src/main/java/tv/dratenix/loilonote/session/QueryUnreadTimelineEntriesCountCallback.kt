/*
 * Finish callback for the unread timeline entries count query that passes itself and the result to
 * a lambda run on the UI thread.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.FinishCallback
import tv.dratenix.promise.FinishParams
import tv.dratenix.promise.kotlin.runOnUi

internal class QueryUnreadTimelineEntriesCountCallback(
    val session: UserSession,
    val courseId: Long
) : FinishCallback<Int> {
    override fun run(params: FinishParams<Int>) {
        runOnUi(QueryUnreadTimelineEntriesCountLambda(this, params))
    }
}
