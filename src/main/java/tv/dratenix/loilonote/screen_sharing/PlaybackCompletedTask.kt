/*
 * Handles the end of a clip through runOnUi: for the distributor, it moves the flip view to the
 * next page, or pauses playback when moveNext does not report success.
 */
package tv.dratenix.loilonote.screen_sharing

import kotlin.Unit
import kotlin.jvm.functions.Function0
import tv.dratenix.rendering.layers.PlayController

internal class PlaybackCompletedTask(
        private val listener: PlaybackCompletedListener,
        private val playController: PlayController)
    : () -> Unit {

    override fun invoke() {
        if (!playController.isAvailable) {
            return
        }
        if (playController.id != listener.fragment.slide?.currentClip?.id) {
            return
        }
        // A null command or behavior counts as not being the distributor.
        if (listener.fragment.command?.behavior?.isDistributor != true) {
            return
        }
        // Stop when there is no next page to move to.
        if (listener.fragment.flipView?.moveNext(true) != true) {
            listener.fragment.pausePlayback()
        }
    }
}
