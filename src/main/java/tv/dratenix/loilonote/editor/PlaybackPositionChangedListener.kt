/*
 * Forwards each PlayController position change to the UI thread as a
 * PlaybackPositionChangedUiTask, which reaches the fragment through this listener.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.layers.PlayController

internal class PlaybackPositionChangedListener(val fragment : EditorFrameFragment) : PlayController.OnPlaybackPositionChangedListener {

    override fun onPlayControllerPlaybackPositionChanged(controller: PlayController) {
        runOnUi(PlaybackPositionChangedUiTask(this, controller))
    }
}
