/*
 * Forwards a PlayController player change to runOnUi as a PlayerChangedUpdate bound to this
 * listener's fragment.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.layers.PlayController

class PlayerChangedListener(
        val fragment: SubmissionDocumentFrameFragment
) : PlayController.OnPlayerChangedListener {
    override fun onPlayControllerPlayerChanged(controller: PlayController) {
        runOnUi(PlayerChangedUpdate(this, controller))
    }
}
