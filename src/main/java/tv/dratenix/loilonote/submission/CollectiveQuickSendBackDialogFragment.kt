/*
 * Specializes the collective send-back dialog to use CollectiveQuickSendBackDialogViewModel.
 * newInstance stores the sources in the arguments through createArguments, and the base onCreate
 * reads them back. The base class drives progress, cancel and result handling with the view model
 * returned here.
 */
package tv.dratenix.loilonote.submission

import android.arch.lifecycle.ViewModelProviders
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.view_models.CollectiveQuickSendBackDialogViewModel
import tv.dratenix.loilonote.view_models.CollectiveSendBackDialogViewModel
import java.util.ArrayList

class CollectiveQuickSendBackDialogFragment : CollectiveSendBackDialogFragment() {
	companion object {
		fun newInstance(
			sources: ArrayList<SubmissionDocumentSource>
		): CollectiveQuickSendBackDialogFragment =
			CollectiveQuickSendBackDialogFragment().also {
				it.arguments = it.createArguments(sources)
			}
	}

	override fun getCollectiveSendBackDialogViewModel(): CollectiveSendBackDialogViewModel? =
		ViewModelProviders.of(this).get(CollectiveQuickSendBackDialogViewModel::class.java)
}
