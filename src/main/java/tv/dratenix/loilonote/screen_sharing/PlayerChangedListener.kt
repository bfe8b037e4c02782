/*
 * Forwards each player-changed callback from a PlayController to runOnUi as a PlayerChangedTask,
 * which resets the fragment's seek state.
 */
package tv.dratenix.loilonote.screen_sharing

import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.layers.PlayController

internal class PlayerChangedListener(
        val fragment: FullscreenReceiverPageFragment)
    : PlayController.OnPlayerChangedListener {

    override fun onPlayControllerPlayerChanged(controller: PlayController) {
        runOnUi(PlayerChangedTask(this, controller))
    }
}
