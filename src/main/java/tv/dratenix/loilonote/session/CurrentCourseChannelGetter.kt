/*
 * Returns the session's current course channel, and throws CourseInfoNotLoadedException when no
 * channel has been loaded yet.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.CourseInfoNotLoadedException

internal class CurrentCourseChannelGetter(
    private val callback: CurrentCourseMembersChannelLambda
) : () -> SafeCourseChannel {
    override fun invoke() = callback.session._courseChannel.get() ?: throw CourseInfoNotLoadedException()
}
