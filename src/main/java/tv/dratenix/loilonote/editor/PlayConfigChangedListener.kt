/*
 * Forwards each PlayController config change to the UI thread as a PlayConfigChangedUiTask, which
 * reaches the fragment through this listener.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.layers.PlayController

internal class PlayConfigChangedListener(val fragment : EditorFrameFragment) : PlayController.OnPlayConfigChangedListener {

    override fun onPlayConfigChanged(controller: PlayController) {
        runOnUi(PlayConfigChangedUiTask(this, controller))
    }
}
