/*
 * Returns the session's course channel, or null instead of throwing when none is loaded.
 */
package tv.dratenix.loilonote.session

internal class UserStatusChannelGetter(private val callback: UserStatusChannelLambda) : () -> SafeCourseChannel? {
    override fun invoke() = callback.session._courseChannel.get()
}
