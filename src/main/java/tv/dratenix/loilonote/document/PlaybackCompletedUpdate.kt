/*
 * Handles end of playback by moving the flip view on to the next page, or pausing when that is not
 * possible.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.rendering.layers.PlayController

class PlaybackCompletedUpdate(
        val parent: PlaybackCompletedListener,
        val controller: PlayController
) : () -> Unit {
    override fun invoke() {
        if (!controller.isAvailable
                || controller.id != parent.fragment.slide?.currentClip?.id) return

        // Pause happens whenever moveNext(true) does not return true, including when flipView is
        // null.
        if (parent.fragment.flipView?.moveNext(true) != true) {
            parent.fragment.pause()
        }
    }
}
