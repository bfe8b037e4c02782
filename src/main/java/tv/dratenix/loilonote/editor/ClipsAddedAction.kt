/*
 * Carries a batch clip-added event, an index and the whole clip list, delivered to a SlideObserver
 * as one call.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.support.Action1

internal class ClipsAddedAction(private val index : Int, private val clips : List<Clip>) : Action1<SlideObserver> {
    override fun run(data: SlideObserver) {
        data.onClipsAdded(index, clips)
    }
}
