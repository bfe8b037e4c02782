/*
 * Carries one clip-added event, its index and clip, so it can be replayed on any SlideObserver.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.support.Action1

internal class ClipAddedAction(private val index : Int, private val clip : Clip) : Action1<SlideObserver> {
    override fun run(data: SlideObserver) {
        data.onClipAdded(index, clip)
    }
}
