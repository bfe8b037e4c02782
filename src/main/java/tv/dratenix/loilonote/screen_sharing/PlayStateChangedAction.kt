/*
 * Holds a playing flag and, when run as an Action1, reports it to a PlayStateObserver through
 * onPlayStateChanged.
 */
package tv.dratenix.loilonote.screen_sharing

import tv.dratenix.loilonote.editor.PlayStateObserver
import tv.dratenix.support.Action1

internal class PlayStateChangedAction<T>(
        private val isPlaying: Boolean)
    : Action1<PlayStateObserver> {

    override fun run(observer: PlayStateObserver) {
        observer.onPlayStateChanged(isPlaying)
    }
}
