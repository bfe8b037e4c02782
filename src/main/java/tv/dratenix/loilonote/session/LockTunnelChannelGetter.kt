/*
 * Returns the session's course channel for the lock-tunnel path, and throws
 * CourseInfoNotLoadedException when none is loaded.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.CourseInfoNotLoadedException

internal class LockTunnelChannelGetter(private val callback: LockTunnelChannelLambda) : () -> SafeCourseChannel {
    override fun invoke() = callback.session._courseChannel.get() ?: throw CourseInfoNotLoadedException()
}
