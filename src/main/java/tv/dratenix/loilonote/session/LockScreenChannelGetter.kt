/*
 * Returns the session's course channel for the lock-screen path, and throws
 * CourseInfoNotLoadedException when none is loaded.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.CourseInfoNotLoadedException

internal class LockScreenChannelGetter(private val callback: LockScreenChannelLambda) : () -> SafeCourseChannel {
    override fun invoke() = callback.session._courseChannel.get() ?: throw CourseInfoNotLoadedException()
}
