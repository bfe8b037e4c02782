/*
 * After the current clip's player changes, resets the seek slider and the clip's duration, then
 * follows the command: a distributor continues and syncs its own status, while a receiver seeks to
 * the command's time and plays if asked.
 */
package tv.dratenix.loilonote.screen_sharing

import kotlin.Unit
import kotlin.jvm.functions.Function0
import tv.dratenix.rendering.layers.PlayController

internal class PlayerChangedTask(
        private val listener: PlayerChangedListener,
        private val playController: PlayController)
    : () -> Unit {

    override fun invoke() {
        if (!playController.isAvailable) {
            return
        }
        if (playController.id != listener.fragment.slide?.currentClip?.id) {
            return
        }
        listener.fragment.seekSlider?.reset(playController.durationUs, playController.currentUs,
                playController.playbackRange)
        listener.fragment.slide?.currentClip?.fixDurationUs(playController.durationUs)
        // Without a command, nothing more is done; the slider and duration are already updated by
        // then.
        val command = listener.fragment.command ?: return
        if (command.behavior.isDistributor) {
            listener.fragment.continuePlayback()
            listener.fragment.syncLocalPlaybackStatus()
            listener.fragment.playbackPositionObservable.notifyPlaybackPositionChanged()
            return
        }
        val pageIndex = command.pageIndex
        val slide = listener.fragment.slide
        // A receiver follows the command only when it names the page the slide is showing.
        if (slide == null || pageIndex != slide.currentIndex) {
            return
        }
        // Seconds to microseconds.
        val seekTimeUs = Math.round(command.currentTime * 1e6)
        // For example, a currentTime of 2.5 becomes 2,500,000 µs; the slider is set between
        // beginSeeking and endSeeking.
        playController.beginSeeking(seekTimeUs)
        listener.fragment.seekSlider?.setCurrentTimeUs(seekTimeUs)
        playController.endSeeking()
        if (command.isPlaying) {
            listener.fragment.playPlayback()
        }
    }
}
