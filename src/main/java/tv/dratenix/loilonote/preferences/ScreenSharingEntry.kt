/*
 * Pairs a course ID with a screen sharing ID as an immutable value.
 */
package tv.dratenix.loilonote.preferences

data class ScreenSharingEntry(
        val courseId: Long,
        val screenSharingId: String
)
