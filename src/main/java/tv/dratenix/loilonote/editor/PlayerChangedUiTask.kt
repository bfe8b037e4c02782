/*
 * On the UI thread, after the current clip's player changes, resets the slider, aligns the clip's
 * duration with the controller, resumes playback if needed, syncs status and notifies observers.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.rendering.layers.PlayController

internal class PlayerChangedUiTask(private val listener : PlayerChangedListener, private val controller: PlayController) : () -> Unit {
    override fun invoke() {
        if (controller.isAvailable) {
            val controllerId = controller.id
            val currentClipId = listener.fragment.slide?.currentClip?.id
            /* 現在のクリップとIDが一致する場合のみ反映する. */
            if (controllerId == currentClipId) {
                listener.fragment.seekSlider?.reset(
                    controller.durationUs,
                    controller.currentUs,
                    controller.playbackRange)

                // クリップの長さを同期
                listener.fragment.slide?.currentClip?.fixDurationUs(controller.durationUs)
                // 必要であれば再生を開始する.
                listener.fragment.continuePlayback()
                // Synced after continuePlayback so the status includes any playback just resumed.
                listener.fragment.syncLocalPlaybackStatus()

                listener.fragment.playbackPositionObservable.notifyPlaybackPositionChanged()
            }
        }
    }
}
