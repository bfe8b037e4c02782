/*
 * Forwards each playback-position callback from a PlayController to runOnUi as a
 * PlaybackPositionTask, which updates the fragment there.
 */
package tv.dratenix.loilonote.screen_sharing

import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.layers.PlayController

internal class PlaybackPositionListener(
        val fragment: FullscreenReceiverPageFragment)
    : PlayController.OnPlaybackPositionChangedListener {

    override fun onPlayControllerPlaybackPositionChanged(controller: PlayController) {
        runOnUi(PlaybackPositionTask(this, controller))
    }
}
