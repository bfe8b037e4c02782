/*
 * Carries a play or pause state change so it can be replayed on any PlayStateObserver.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.support.Action1

internal class PlayStateChangedAction(private val isPlaying : Boolean) : Action1<PlayStateObserver> {
    override fun run(data: PlayStateObserver) {
        data.onPlayStateChanged(isPlaying)
    }
}
