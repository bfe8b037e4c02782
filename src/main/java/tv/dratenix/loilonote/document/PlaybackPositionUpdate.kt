/*
 * Mirrors the current clip's playback position into the seek slider and position observers, and
 * reports status for local playback.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.rendering.layers.PlayController

class PlaybackPositionUpdate(
        val parent: PlaybackPositionListener,
        val controller: PlayController
) : () -> Unit {
    override fun invoke() {
        // Positions from an unavailable controller, or one not matching the slide's current clip,
        // are ignored.
        if (!controller.isAvailable
                || controller.id != parent.fragment.slide?.currentClip?.id) return

        parent.fragment.seekSlider?.currentTimeUs = controller.currentUs
        parent.fragment.playbackPositionObservable.notifyPlaybackPositionChanged()

        // reportPlaybackStatus runs only while isRemotePlaying is false.
        if (!parent.fragment.isRemotePlaying) {
            parent.fragment.reportPlaybackStatus()
        }
    }
}
