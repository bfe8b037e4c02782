/*
 * Forwards a PlayController play-config change to runOnUi as a PlayConfigChangedUpdate bound to
 * this listener's fragment.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.layers.PlayController

class PlayConfigChangedListener(
        val fragment: SubmissionDocumentFrameFragment
) : PlayController.OnPlayConfigChangedListener {
    override fun onPlayConfigChanged(controller: PlayController) {
        runOnUi(PlayConfigChangedUpdate(this, controller))
    }
}
