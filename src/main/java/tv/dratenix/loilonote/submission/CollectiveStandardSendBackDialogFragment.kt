/*
 * Supplies the standard flavour of the collective send-back dialog by plugging
 * CollectiveStandardSendBackDialogViewModel into the shared base fragment. It also builds
 * instances whose arguments come from the base class's createArguments.
 */
package tv.dratenix.loilonote.submission

import android.arch.lifecycle.ViewModelProviders
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.view_models.CollectiveSendBackDialogViewModel
import tv.dratenix.loilonote.view_models.CollectiveStandardSendBackDialogViewModel

class CollectiveStandardSendBackDialogFragment : CollectiveSendBackDialogFragment() {
  // ==================================================================================================
  // Instance Methods
  // ==================================================================================================

  override fun getCollectiveSendBackDialogViewModel(): CollectiveSendBackDialogViewModel? {
    // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance is
    // handed back across configuration changes for as long as the fragment lives.
    return ViewModelProviders.of(this).get(CollectiveStandardSendBackDialogViewModel::class.java)
  }



  // ==================================================================================================
  // Class Methods
  // ==================================================================================================

  companion object {
    // --------------------------------------------------------------------------------------------------
    // Dialog creation

    fun newInstance(sources: ArrayList<SubmissionDocumentSource>): CollectiveStandardSendBackDialogFragment {
      // Arguments are attached before the fragment is added, so the sources survive when the
      // system recreates the fragment.
      return CollectiveStandardSendBackDialogFragment().also {
        it.arguments = it.createArguments(sources)
      }
    }
  }

}
