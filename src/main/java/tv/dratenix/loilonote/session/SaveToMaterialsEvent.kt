/*
 * Reports one save-to-materials step: its cancel state and publish state, plus optional progress
 * or a failure exception.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.TaggedCancelState

class SaveToMaterialsEvent(
        val cancelState: TaggedCancelState,
        val publishState: PublishState,
        val progress: Progress? = null,
        val exception: Exception? = null
)
