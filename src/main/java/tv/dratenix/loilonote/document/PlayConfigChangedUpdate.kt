/*
 * Runs a play-config change for the fragment: it resets the seek slider from the controller,
 * resumes playback and notifies position observers.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.rendering.layers.PlayController

class PlayConfigChangedUpdate(
        val parent: PlayConfigChangedListener,
        val controller: PlayController
) : () -> Unit {
    override fun invoke() {
        // Events from an unavailable controller, or one whose id differs from the slide's current
        // clip, are stale and ignored.
        if (!controller.isAvailable
                || controller.id != parent.fragment.slide?.currentClip?.id) return

        // The slider is reset before continuePlay so the new duration and range are in place
        // first.
        parent.fragment.seekSlider?.reset(controller.durationUs, controller.currentUs, controller.playbackRange)
        parent.fragment.continuePlay()
        parent.fragment.playbackPositionObservable.notifyPlaybackPositionChanged()
    }
}
