/*
 * Carries a current-clip change, its index and the new current clip, so it can be replayed on any
 * SlideObserver.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.support.Action1

internal class CurrentClipChangedAction(private val index : Int, private val currentClip : Clip) : Action1<SlideObserver> {
    override fun run(data: SlideObserver) {
        data.onCurrentClipChanged(index, currentClip)
    }
}
