/*
 * Carries a play flag so that run can pass it to a PlayStateObserver.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.loilonote.editor.PlayStateObserver
import tv.dratenix.support.Action1

class PlayStateChangedAction(private val isPlaying: Boolean) : Action1<PlayStateObserver> {
    override fun run(observer: PlayStateObserver) {
        observer.onPlayStateChanged(isPlaying)
    }
}
