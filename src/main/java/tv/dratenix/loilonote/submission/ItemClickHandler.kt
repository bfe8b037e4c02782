/*
 * Runs ItemClickTask for a clicked grid item through handleException; clicks that arrive while the
 * fragment isn't resumed are ignored.
 */
package tv.dratenix.loilonote.submission

import tv.dratenix.loilonote.handleException

internal class ItemClickHandler(
	val fragment: SubmissionFragment
) : (DocumentGridViewItem) -> Unit {
	override fun invoke(item: DocumentGridViewItem) {
		if (!fragment.isResumed) {
			return
		}
		handleException(fragment, ItemClickTask(this, item))
	}
}
