/*
 * When the current clip's controller finishes, tries to flip to the next page and pauses playback
 * only if no flip happened.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.loilonote.editor.recording.RecordingState
import tv.dratenix.rendering.layers.PlayController

internal class PlaybackCompletedUiTask(private val listener : PlaybackCompletedListener, private val controller: PlayController) : () -> Unit {
    override fun invoke() {
        if (controller.isAvailable) {
            val controllerId = controller.id
            val currentClipId = listener.fragment.slide?.currentClip?.id
            /* 現在のクリップとIDが一致する場合のみ処理する. */
            if (controllerId == currentClipId) {

                // 場合に応じて次のページに進むか再生を終了する.
                var moved = false
                // Advancing needs both page moves allowed and no recording in progress
                // (RecordingState.NONE).
                if (listener.fragment.canMovePage) {
                    if (listener.fragment.recordState == RecordingState.NONE) {
                        // A missing flipView counts as not moved, and so does a false result from
                        // moveNext(true).
                        moved = listener.fragment.flipView?.moveNext(true)?: false
                    }
                }
                // Example: while recording, moved stays false, so playback is paused instead of
                // flipping.
                if (!moved) {
                    listener.fragment.pausePlayback()
                }
            }
        }
    }
}
