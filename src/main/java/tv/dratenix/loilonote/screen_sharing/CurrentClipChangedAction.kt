/*
 * Holds a clip index and an optional clip, and when run as an Action1 passes both to a
 * SlideObserver's onCurrentClipChanged.
 */
package tv.dratenix.loilonote.screen_sharing

import tv.dratenix.loilonote.editor.SlideObserver
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.support.Action1

internal class CurrentClipChangedAction<T>(
        private val index: Int,
        private val currentClip: Clip?)
    : Action1<SlideObserver> {

    override fun run(observer: SlideObserver) {
        observer.onCurrentClipChanged(index, currentClip)
    }
}
