package tv.dratenix.loilonote.session

import tv.dratenix.promise.FinishParams

/**
 * Runs on the UI thread and hands the finished count query to the session.
 */
internal class QueryUnreadTimelineEntriesCountLambda(
    private val outer: QueryUnreadTimelineEntriesCountCallback,
    private val params: FinishParams<Int>
) : () -> Unit {
    override fun invoke() {
        // The finished params are passed on as they are; the session handles failure and cancel.
        outer.session.onQueryUnreadTimelineCountFinished(params, outer.courseId)
    }
}
