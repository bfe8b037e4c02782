/*
 * Shows a spinner dialog that cannot be cancelled while a view model creates a new submission for
 * a course, then reports the outcome. newInstance packs the course id, message and expiry date
 * into the fragment arguments. onActivityCreated subscribes to the view model's result LiveData
 * first, then reads those arguments and starts makeNewSubmission. Each non-null result is handled
 * on a later UI turn: a cancelled result is ignored, a failure closes the dialog and posts an
 * ExceptionEvent to the app bus, and a success closes it and passes the headline to a listener.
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
import tv.dratenix.loilonote.model.SubmissionHeadlineAndClock
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.MakeNewSubmissionDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class MakeNewSubmissionDialogFragment : AppCompatDialogFragment() {
  /**
   * Implemented by a parent fragment or the hosting activity to receive the new headline; if
   * neither implements it, the result is not delivered anywhere.
   */
  interface OnMakeNewSubmissionListener {
    fun onMakeNewSubmissionCompleted(headline: SubmissionHeadlineAndClock)
  }

  companion object {
    val COURSE_ID_TAG = createTag("course_id")
    val SUBMISSION_MESSAGE_TAG = createTag("submission_message")
    val EXPIRY_DATE_TAG = createTag("expiry_date")

    fun newInstance(courseId: Long, submissionMessage: String, expiryDate: Date): MakeNewSubmissionDialogFragment {
      return MakeNewSubmissionDialogFragment().apply {
        arguments = Bundle().apply {
          putLong(COURSE_ID_TAG, courseId)
          putString(SUBMISSION_MESSAGE_TAG, submissionMessage)
          // The date is stored as epoch milliseconds because a Bundle holds a long, and it is
          // rebuilt with Date(it) when the arguments are read, so a time of 1000 ms comes back as
          // the same instant.
          putLong(EXPIRY_DATE_TAG, expiryDate.time)
        }
      }
    }
  }

  private var viewModel : MakeNewSubmissionDialogViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Back presses and outside taps cannot close the dialog, so it stays up until the result
    // handler calls dismiss.
    isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = requireContext()
    return SpinnerProgressDialog(context).apply {
      setMessage(context.getString(R.string.creating_new_task))
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // Scoped to this fragment, the view model outlives configuration changes, and the observer
    // attached here on recreation receives the result LiveData's latest value.
    viewModel = ViewModelProviders.of(this).get(MakeNewSubmissionDialogViewModel::class.java).apply {
      result?.observe(this@MakeNewSubmissionDialogFragment, Observer { result ->
        if (result == null) return@Observer

        // Handling is deferred to a later UI-thread turn, and the checks below run then. A result
        // that arrives after the fragment is gone or its state is saved is dropped.
        postOnUi {
          if (!isAdded || isStateSaved) {
            return@postOnUi
          }

          // A cancelled result produces no dismiss, no error event and no listener call.
          if (result.cancelToken.isCanceled) {
            return@postOnUi
          }

          val e = result.exception
          if (e != null) {
            // The dialog is dismissed before the error goes to the bus, so whatever handles
            // ExceptionEvent is not covered by the spinner.
            dismiss()

            this@MakeNewSubmissionDialogFragment
                .getDrateNixApp()
                ?.busPost(ExceptionEvent(e))
            return@postOnUi
          }

          val value = result.value

          dismiss()

          // The parent fragment takes precedence over the hosting activity
          val listener = this@MakeNewSubmissionDialogFragment.parentFragment as? OnMakeNewSubmissionListener
              ?: activity as? OnMakeNewSubmissionListener
          listener?.onMakeNewSubmissionCompleted(result.value)
        }
      })
    }

    // With no arguments, each of these values is null and is passed to makeNewSubmission as null.
    val courseId = arguments?.getLong(COURSE_ID_TAG)
    val submissionMessage = arguments?.getString(SUBMISSION_MESSAGE_TAG)
    val expiryDate = arguments?.getLong(EXPIRY_DATE_TAG)?.let { Date(it) }
    viewModel?.makeNewSubmission(courseId, submissionMessage, expiryDate)
  }
}
