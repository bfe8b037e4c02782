/*
 * On the UI thread, resyncs the seek slider and playback after a controller's config changes, and
 * ignores controllers that are unavailable or not bound to the current clip.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.rendering.layers.PlayController

internal class PlayConfigChangedUiTask(private val listener : PlayConfigChangedListener, private val controller: PlayController) : () -> Unit {
    override fun invoke() {
        // Availability is checked when the task runs, not when the callback fired.
        if (controller.isAvailable) {
            val controllerId = controller.id
            // Null if the fragment has no slide or the slide has no current clip.
            val currentClipId = listener.fragment.slide?.currentClip?.id
            /* 現在のクリップとIDが一致する場合のみ反映する. */
            if (controllerId == currentClipId) {
                // A full reset rather than a position update, because duration and playback range
                // may have changed with the config.
                listener.fragment.seekSlider?.reset(
                    controller.durationUs,
                    controller.currentUs,
                    controller.playbackRange)

                // 必要であれば再生を開始する.
                listener.fragment.continuePlayback()

                // Observers are notified only after the slider is reset and playback has resumed
                // if needed.
                listener.fragment.playbackPositionObservable.notifyPlaybackPositionChanged()
            }
        }
    }
}
