/*
 * Forwards a PlayController position change to runOnUi as a PlaybackPositionUpdate bound to this
 * listener's fragment.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.layers.PlayController

class PlaybackPositionListener(
        val fragment: SubmissionDocumentFrameFragment
) : PlayController.OnPlaybackPositionChangedListener {
    override fun onPlayControllerPlaybackPositionChanged(controller: PlayController) {
        runOnUi(PlaybackPositionUpdate(this, controller))
    }
}
