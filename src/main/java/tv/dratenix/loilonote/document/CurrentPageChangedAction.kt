/*
 * Packages a page index and its clip so that run tells a SlideObserver the current clip changed.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.loilonote.editor.SlideObserver
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.support.Action1

class CurrentPageChangedAction(private val index: Int,
                               private val currentClip: Clip) : Action1<SlideObserver> {
    override fun run(observer: SlideObserver) {
        observer.onCurrentClipChanged(index, currentClip)
    }
}
