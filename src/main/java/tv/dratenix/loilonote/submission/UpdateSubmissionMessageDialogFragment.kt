/*
 * Shows a non-cancelable spinner while a view model replaces a submission's message, then reports
 * the outcome. newInstance stores the course id, submission number and message as fragment
 * arguments. onActivityCreated attaches an observer to the view model's result and only then
 * starts the update with those arguments. On a result, the dialog closes itself and either sends
 * the exception to the app bus or passes the message to a parent fragment or activity implementing
 * OnSucceededListener.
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
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.UpdateSubmissionMessageDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class UpdateSubmissionMessageDialogFragment : AppCompatDialogFragment() {
  companion object {
    private val COURSE_ID_TAG = createTag("course_id")
    private val SUBMISSION_NUMBER_TAG = createTag("submission_number")
    private val MESSAGE_TAG = createTag("message")

    fun newInstance(courseId: Long, submissionNumber: Long, message: String): UpdateSubmissionMessageDialogFragment {
      return UpdateSubmissionMessageDialogFragment().apply {
        arguments = Bundle().apply {
          putLong(COURSE_ID_TAG, courseId)
          putLong(SUBMISSION_NUMBER_TAG, submissionNumber)
          putString(MESSAGE_TAG, message)
        }
      }
    }
  }

  /**
   * A host implements this to receive the saved message, and a parent fragment is tried before the
   * activity.
   */
  interface OnSucceededListener {
    fun onUpdateSubmissionMessageSucceeded(message: String)
  }

  /**
   * Assigned in onActivityCreated and scoped to this fragment by ViewModelProviders.of(this).
   */
  private var viewModel: UpdateSubmissionMessageDialogViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Cancel gestures are ignored, so only the observed result closes the dialog.
    isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = requireContext()

    return SpinnerProgressDialog(context).apply {
      setMessage(context.getString(R.string.updating))
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // The observer is attached before updateMessageInSubmission is invoked below.
    viewModel = ViewModelProviders.of(this).get(UpdateSubmissionMessageDialogViewModel::class.java).apply {
      result?.observe(this@UpdateSubmissionMessageDialogFragment, object : Observer<Result<String?>> {
        override fun onChanged(result: Result<String?>?) {
          if (result == null) return

          // Runs later on the UI thread, so the dialog is skipped when gone or its state is saved.
          postOnUi {
            if (!isAdded || isStateSaved) return@postOnUi
            dismiss()

            // When the cancel token is set, the dialog is dismissed without any error or success
            // callback.
            if (!result.cancelToken.isCanceled) {
              val exception = result.exception
              if (exception != null) {
                getDrateNixApp()?.busPost(ExceptionEvent(exception))
              } else {
                val message = result.value

                // A parent fragment wins over the activity, and with no implementer the success is
                // not delivered anywhere.
                val listener = parentFragment as? OnSucceededListener ?: activity as? OnSucceededListener
                listener?.onUpdateSubmissionMessageSucceeded(message!!)
              }
            }
          }
        }
      })
    }

    // If arguments is null, the ids and the message all reach the view model as null.
    val courseId = arguments?.getLong(COURSE_ID_TAG)
    val submissionNumber = arguments?.getLong(SUBMISSION_NUMBER_TAG)
    val message = arguments?.getString(MESSAGE_TAG)
    viewModel?.updateMessageInSubmission(courseId, submissionNumber, message)
  }
}
