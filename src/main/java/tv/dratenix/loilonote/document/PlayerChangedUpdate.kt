/*
 * Rebinds the fragment to a new player for the current clip: it resets the slider, corrects the
 * clip's duration, resumes playback, syncs local status and notifies observers.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.rendering.layers.PlayController

class PlayerChangedUpdate(
        val parent: PlayerChangedListener,
        val controller: PlayController
) : () -> Unit {
    override fun invoke() {
        // Changes for an unavailable controller, or a clip other than the slide's current one, are
        // ignored.
        if (!controller.isAvailable
                || controller.id != parent.fragment.slide?.currentClip?.id) return

        parent.fragment.seekSlider?.reset(controller.durationUs, controller.currentUs, controller.playbackRange)
        // The clip's stored duration is overwritten with the player's durationUs, so later code
        // sees the player's value.
        parent.fragment.slide?.currentClip?.fixDurationUs(controller.durationUs)
        parent.fragment.continuePlay()
        // Local status is synced after continuePlay so it reflects the resumed playback.
        parent.fragment.syncLocalPlaybackStatus()
        parent.fragment.playbackPositionObservable.notifyPlaybackPositionChanged()
    }
}
