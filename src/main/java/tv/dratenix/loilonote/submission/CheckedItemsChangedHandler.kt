/*
 * Forwards checked-item changes to CheckedItemsChangedTask through handleException, ignoring them
 * unless the fragment is resumed.
 */
package tv.dratenix.loilonote.submission

import tv.dratenix.loilonote.handleException

internal class CheckedItemsChangedHandler(
	val fragment: SubmissionFragment
) : (DocumentGridViewItem) -> Unit {
	override fun invoke(item: DocumentGridViewItem) {
		if (!fragment.isResumed) {
			return
		}
		handleException(fragment, CheckedItemsChangedTask(this))
	}
}
