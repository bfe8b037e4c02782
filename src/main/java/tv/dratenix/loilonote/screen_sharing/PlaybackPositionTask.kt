/*
 * Keeps the fragment's seek slider and position observers in step with the current clip's
 * PlayController, and reports playback status unless remote playback is active.
 */
package tv.dratenix.loilonote.screen_sharing

import kotlin.Unit
import kotlin.jvm.functions.Function0
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.utils.Math2D

internal class PlaybackPositionTask(
        private val listener: PlaybackPositionListener,
        private val playController: PlayController)
    : () -> Unit {

    override fun invoke() {
        if (!playController.isAvailable) {
            return
        }
        if (playController.id != listener.fragment.slide?.currentClip?.id) {
            return
        }
        // Clamping keeps the slider inside the playback range: with an in point of 2,000,000 µs
        // and an out point of 8,000,000 µs, a current time of 9,000,000 µs shows as 8,000,000 µs.
        val seekTimeUs = Math2D.clamp(playController.currentUs,
                playController.playbackRange.inPointUs, playController.playbackRange.outPointUs)
        listener.fragment.seekSlider?.setCurrentTimeUs(seekTimeUs)
        listener.fragment.playbackPositionObservable.notifyPlaybackPositionChanged()
        // Status is reported only for local playback.
        if (!listener.fragment.playManager.isRemotePlaying) {
            listener.fragment.reportPlaybackStatus()
        }
    }
}
