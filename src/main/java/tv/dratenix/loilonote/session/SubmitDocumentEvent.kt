/*
 * Carries one document-submit update: cancel tag, publish state, and optional progress or
 * exception.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.TaggedCancelState

class SubmitDocumentEvent(
	val cancelState: TaggedCancelState,
	val publishState: PublishState,
	val progress: Progress? = null,
	val exception: Exception? = null
)
