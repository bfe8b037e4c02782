/*
 * Forwards each PlayController playback-completed event to the UI thread as a
 * PlaybackCompletedUiTask, which reaches the fragment through this listener.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.layers.PlayController

internal class PlaybackCompletedListener(val fragment : EditorFrameFragment) : PlayController.OnPlaybackCompletedListener {

    override fun onPlayControllerPlaybackCompleted(controller: PlayController) {
        runOnUi(PlaybackCompletedUiTask(this, controller))
    }
}
