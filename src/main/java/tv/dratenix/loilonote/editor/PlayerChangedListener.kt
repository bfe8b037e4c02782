/*
 * Forwards each PlayController player change to the UI thread as a PlayerChangedUiTask, which
 * reaches the fragment through this listener.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.layers.PlayController

internal class PlayerChangedListener(val fragment : EditorFrameFragment) : PlayController.OnPlayerChangedListener {

    override fun onPlayControllerPlayerChanged(controller: PlayController) {
        runOnUi(PlayerChangedUiTask(this, controller))
    }
}
