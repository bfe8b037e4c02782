/*
 * Receives playback-completed callbacks from a PlayController and hands each one to runOnUi as a
 * PlaybackCompletedTask, which acts on the fragment.
 */
package tv.dratenix.loilonote.screen_sharing

import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.layers.PlayController

internal class PlaybackCompletedListener(
        val fragment: FullscreenReceiverPageFragment)
    : PlayController.OnPlaybackCompletedListener {

    override fun onPlayControllerPlaybackCompleted(controller: PlayController) {
        runOnUi(PlaybackCompletedTask(this, controller))
    }
}
