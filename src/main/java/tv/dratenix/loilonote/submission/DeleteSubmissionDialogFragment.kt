/*
 * Shows a non-cancelable spinner while DeleteSubmissionDialogViewModel deletes the submission
 * whose headline is stored in the arguments. onActivityCreated gets the fragment-scoped view
 * model, observes its result and then starts the deletion. When a result arrives and the fragment
 * can still be dismissed, the dialog closes itself. An error is then posted to the app bus as an
 * ExceptionEvent, and a success hands the headline to an OnCompletedListener on the parent
 * fragment or the activity. A cancelled result only closes the dialog.
 */
package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SubmissionHeadline
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.DeleteSubmissionDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class DeleteSubmissionDialogFragment : AppCompatDialogFragment() {
  interface OnCompletedListener {
    fun onDeleteSubmissionCompleted(headline: SubmissionHeadline)
  }


  // ==================================================================================================
  // Companion Objects
  // ==================================================================================================

  companion object {
    // --------------------------------------------------------------------------------------------------
    // Tags

    val HEADLINE_TAG = createTag(this, "headline")



    // --------------------------------------------------------------------------------------------------
    // Dialog creation

    fun newInstance(headline: SubmissionHeadline): DeleteSubmissionDialogFragment {
      return DeleteSubmissionDialogFragment().also { fragment ->
        fragment.arguments = Bundle().also { arguments ->
          arguments.putParcelable(HEADLINE_TAG, headline)
        }
      }
    }
  }



  // ==================================================================================================
  // Instance Variables
  // ==================================================================================================

  private var viewModel: DeleteSubmissionDialogViewModel? = null



  // ==================================================================================================
  // Instance Methods
  // ==================================================================================================

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Keeps the spinner up until the deletion result closes it.
    this.isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = requireContext()

    return SpinnerProgressDialog(context).also {
      it.setMessage(context.getString(R.string.deleting))
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // The fragment scope means a recreated fragment gets the same view model back, along with any
    // result already stored in it.
    this.viewModel = ViewModelProviders.of(this).get(DeleteSubmissionDialogViewModel::class.java)

    // The observer is bound to this fragment's lifecycle, so it stops receiving results once the
    // fragment is destroyed.
    this.viewModel?.result?.observe(this, Observer { result ->
      if (result != null) {
        postOnUi {
          // Only acts while added and before state is saved, because dismissing a fragment after
          // state is saved is not allowed.
          if (this.isAdded && !this.isStateSaved) {
            this.dismiss()
            // When the result carries a cancelled token, only the dismissal above happens, with no
            // event and no callback.
            if (!result.cancelToken.isCanceled) {
              val getResultError = result.exception
              if (getResultError != null) {
                // If getDrateNixApp returns null, the error is dropped.
                getDrateNixApp(this)?.busPost(ExceptionEvent(getResultError))
              } else {
                val getResultValue = result.value
                // The headline reported to the listener is reread from the arguments, not taken
                // from the result.
                val headline: SubmissionHeadline? = this.arguments?.getParcelable(HEADLINE_TAG)

                // Without a headline in the arguments, success is not reported to any listener.
                if (headline != null) {
                  val dialogClickListener = this.parentFragment as? OnCompletedListener ?: this.activity as? OnCompletedListener
                  dialogClickListener?.onDeleteSubmissionCompleted(headline)
                }
              }
            }
          }
        }
      }
    })

    val headline: SubmissionHeadline? = this.arguments?.getParcelable(HEADLINE_TAG)
    // The deletion starts only once the observer is registered. A null headline is passed through
    // to the view model unchanged.
    this.viewModel?.deleteSubmission(headline)
  }
}
