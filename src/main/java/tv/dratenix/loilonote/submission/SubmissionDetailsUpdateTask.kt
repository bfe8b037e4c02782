/*
 * Applies a submission-details result on the UI thread, skipping it when the fragment isn't
 * resumed or the result's cancel token is canceled.
 */
package tv.dratenix.loilonote.submission

import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SubmissionDetails
import tv.dratenix.promise.Result

internal class SubmissionDetailsUpdateTask(
	private val observer: SubmissionDetailsObserver,
	private val result: Result<SubmissionDetails>
) : () -> Unit {
	override fun invoke() {
		val fragment = this.observer.fragment
		if (!fragment.isResumed) {
			return
		}
		if (result.cancelToken.isCanceled) {
			return
		}

		// On failure the exception is posted on the app bus as an ExceptionEvent, and viewSource
		// is left unchanged.
		result.exception?.let { e ->
			if (fragment.listStatusViewModel?.hasRunning != true) {
				fragment.circleIndicator?.stop()
			}
			fragment.getDrateNixApp()?.busPost(ExceptionEvent(e))
			return
		}

		val submissionDetails = result.value

		// The indicator stops only when listStatusViewModel isn't reporting a running load; a null
		// view model counts as not running.
		if (fragment.listStatusViewModel?.hasRunning != true) {
			fragment.circleIndicator?.stop()
		}

		fragment.hostFragment?.viewSource?.also { viewSource ->
			viewSource.replaceMessage(submissionDetails.message)
			viewSource.replaceHideAuthor(submissionDetails.hideAuthor)
			viewSource.replaceRevealAnswer(submissionDetails.revealAnswer)
			viewSource.mergeDocuments(submissionDetails.documents)
			// The header is refreshed after the message, flags and documents are replaced, so it
			// reads the new values.
			fragment.headerFragment?.updateUi(viewSource)
			viewSource.handleItemsChanged()
		}
	}
}
