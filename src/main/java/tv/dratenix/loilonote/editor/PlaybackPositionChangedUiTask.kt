/*
 * On the UI thread, moves the seek slider to the controller's current position, notifies position
 * observers and reports local playback status, for the current clip only.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.rendering.layers.PlayController

internal class PlaybackPositionChangedUiTask(private val listener : PlaybackPositionChangedListener, private val controller: PlayController) : () -> Unit {
    override fun invoke() {
        if (controller.isAvailable) {
            val controllerId = controller.id
            val currentClipId = listener.fragment.slide?.currentClip?.id
            /* 現在のクリップとIDが一致する場合のみ反映する. */
            if (controllerId == currentClipId) {
                // Only the position is set; duration and range stay as the last reset left them.
                listener.fragment.seekSlider?.currentTimeUs = controller.currentUs
                // 再生位置の変更を通知.
                listener.fragment.playbackPositionObservable.notifyPlaybackPositionChanged()
                //リモート再生ときは定期送信を行わない
                if (!listener.fragment.playManager.isRemotePlaying) {
                    // Runs on every position change while playing locally, so its rate follows the
                    // controller's callback rate.
                    listener.fragment.reportPlaybackStatus()
                }
            }
        }
    }
}
