/*
 * Carries one clip-removed event so it can be replayed on a SlideObserver; unlike the add action,
 * no index is kept.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.support.Action1

internal class ClipRemovedAction(private val clip : Clip) : Action1<SlideObserver> {
    override fun run(data: SlideObserver) {
        data.onClipRemoved(clip)
    }
}
