/*
 * Shows a non-cancelable spinner while a view model updates a submission's expiry date, then
 * reports the outcome. newInstance packs the course id, submission number and date (as epoch
 * milliseconds) into the fragment arguments. onActivityCreated subscribes to the view model's
 * result before reading those arguments back and starting the update. When a result arrives, the
 * dialog dismisses itself and then either posts the exception to the app bus or hands the date to
 * whichever parent fragment or activity implements OnSucceededListener.
 */
package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import java.util.Date
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.UpdateSubmissionExpiryDateDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class UpdateSubmissionExpiryDateDialogFragment : AppCompatDialogFragment() {
  companion object {
    private val COURSE_ID_TAG = createTag("course_id")
    private val SUBMISSION_NUMBER_TAG = createTag("submission_number")
    private val EXPIRY_DATE_TAG = createTag("expiry_date")

    /**
     * A Bundle holds the date as Date.time milliseconds, and onActivityCreated rebuilds it with
     * Date(Long), so 1500000000000L comes back as the same instant.
     */
    fun newInstance(courseId: Long, submissionNumber: Long, expiryDate: Date): UpdateSubmissionExpiryDateDialogFragment {
      return UpdateSubmissionExpiryDateDialogFragment().apply {
        arguments = Bundle().apply {
          putLong(COURSE_ID_TAG, courseId)
          putLong(SUBMISSION_NUMBER_TAG, submissionNumber)
          putLong(EXPIRY_DATE_TAG, expiryDate.time)
        }
      }
    }
  }

  /**
   * A host implements this to receive the new date, and a parent fragment is checked before the
   * activity.
   */
  interface OnSucceededListener {
    fun onUpdateSubmissionExpiryDateSucceeded(expiryDate: Date)
  }

  /**
   * Set in onActivityCreated; ViewModelProviders.of(this) scopes it to this fragment.
   */
  private var viewModel: UpdateSubmissionExpiryDateDialogViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Back presses and outside touches cannot close the spinner, so the observed result is what
    // dismisses it.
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

    // The observer is registered here, before updateExpiryDateInSubmission is called at the end of
    // this method.
    viewModel = ViewModelProviders.of(this).get(UpdateSubmissionExpiryDateDialogViewModel::class.java).apply {
      result?.observe(this@UpdateSubmissionExpiryDateDialogFragment, object : Observer<Result<Date?>> {
        override fun onChanged(result: Result<Date?>?) {
          if (result == null) return

          // Deferred to the UI queue, so the fragment may be gone or its state saved by the time
          // it runs; in that case it neither dismisses nor reports.
          postOnUi {
            if (!isAdded || isStateSaved) return@postOnUi
            dismiss()

            // A canceled result still dismisses the dialog but reports neither an error nor a
            // success.
            if (!result.cancelToken.isCanceled) {
              val exception = result.exception
              if (exception != null) {
                getDrateNixApp()?.busPost(ExceptionEvent(exception))
              } else {
                val date = result.value

                // The parent fragment takes priority over the activity, and if neither implements
                // the interface the success goes unreported.
                val listener = parentFragment as? OnSucceededListener ?: activity as? OnSucceededListener
                listener?.onUpdateSubmissionExpiryDateSucceeded(date!!)
              }
            }
          }
        }
      })
    }

    // Without arguments all three values are null and are passed to the view model as null.
    val courseId = arguments?.getLong(COURSE_ID_TAG)
    val submissionNumber = arguments?.getLong(SUBMISSION_NUMBER_TAG)
    val expiryDate = arguments?.let { Date(it.getLong(EXPIRY_DATE_TAG)) }

    viewModel?.updateExpiryDateInSubmission(courseId, submissionNumber, expiryDate)
  }
}
