/*
 * Forwards a PlayController completion event to runOnUi as a PlaybackCompletedUpdate bound to this
 * listener's fragment.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.layers.PlayController

class PlaybackCompletedListener(
        val fragment: SubmissionDocumentFrameFragment
) : PlayController.OnPlaybackCompletedListener {
    override fun onPlayControllerPlaybackCompleted(controller: PlayController) {
        runOnUi(PlaybackCompletedUpdate(this, controller))
    }
}
