/*
 * Yields the session's current course channel, read inside callOnUi, and fails with
 * CourseInfoNotLoadedException when no channel is set, so callers get a failed promise instead of
 * null.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.CourseInfoNotLoadedException
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi

internal class RequestUnlockScreenWhenFunction(private val session: UserSession) : (WhenParams) -> Deferred<SafeCourseChannel> {
    override fun invoke(p1: WhenParams): Deferred<SafeCourseChannel> =
            callOnUi {
                session._courseChannel.get()
                        ?: throw CourseInfoNotLoadedException()
            }
}
