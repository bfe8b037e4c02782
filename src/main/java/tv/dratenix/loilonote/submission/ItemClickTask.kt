/*
 * Turns a grid click into either a confirmation dialog or a listener callback. It needs the host
 * fragment's viewSource, drops the click when ClickBacklash.accept() refuses it, and builds a
 * DocumentSource from the item before choosing a path.
 */
package tv.dratenix.loilonote.submission

import android.os.Bundle

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.dialog.ConfirmDialogFragment
import tv.dratenix.loilonote.document.DocumentSource
import tv.dratenix.loilonote.util.ClickBacklash

internal class ItemClickTask(
	private val handler: ItemClickHandler,
	private val item: DocumentGridViewItem
) : () -> Unit {
	override fun invoke() {
		val fragment = this.handler.fragment
		val viewSource = fragment.hostFragment?.viewSource ?: return
		if (!ClickBacklash.accept()) {
			return
		}

		// Only SUPPRESS_NAME mode passes true; every other mode passes false.
		val isFilename = when(viewSource.viewMode) {
			DocumentGridViewMode.SUPPRESS_NAME -> true
			else -> false
		}
		// An item that yields no DocumentSource is ignored.
		val documentSource = item.toDocumentSource(isFilename) ?: return
		if (viewSource.hideAnswer) {
			// Ask before showing the answer; the document is handed back through the dialog arguments
			val args = Bundle(DocumentSource::class.java.classLoader).also { bundle ->
				bundle.putParcelable(SubmissionFragment.SHOWING_DOCUMENT_TAG, documentSource)
			}
			val message = fragment.getString(R.string.submission_confirm_show_answer)
			ConfirmDialogFragment.newInstance(
				3,
				message,
				null,
				args
			).show(fragment.childFragmentManager, null)
			return
		}

		// The parent fragment is preferred as the listener, with the activity as fallback when the
		// parent is missing or isn't one; if neither is, the click does nothing.
		val listener = fragment.parentFragment
			?.let { it as? SubmissionFragment.InteractionListener }
			?: fragment.activity
				?.let { it as? SubmissionFragment.InteractionListener }
		listener?.onSubmissionItemClicked(documentSource)
	}
}
