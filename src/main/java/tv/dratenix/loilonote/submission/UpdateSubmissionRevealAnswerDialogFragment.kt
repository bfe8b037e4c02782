/*
 * Shows a non-cancelable spinner while a fragment-scoped view model changes the reveal-answer
 * setting of one submission, identified by course id and submission number. newInstance stores the
 * inputs in the arguments Bundle. onActivityCreated first subscribes to the view model's result
 * and then starts the update. Each result is handled on the UI thread: the dialog is dismissed,
 * then a cancellation ends quietly, an error goes to the app bus as an ExceptionEvent, and a
 * success reaches the listener.
 */
package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.UpdateSubmissionRevealAnswerDialogViewModel
import tv.dratenix.napis.RevealAnswer
import tv.dratenix.promise.kotlin.postOnUi

class UpdateSubmissionRevealAnswerDialogFragment : AppCompatDialogFragment() {
    companion object {
        /**
         * These keys are shared by the write in newInstance and the reads in onActivityCreated, so
         * both sides must use the same constant.
         */
        private val COURSE_ID_TAG = createTag("course_id")
        private val SUBMISSION_NUMBER_TAG = createTag("submission_number")
        private val REVEAL_ANSWER_TAG = createTag("reveal_answer")

        fun newInstance(courseId: Long, submissionNumber: Long, revealAnswer: RevealAnswer): UpdateSubmissionRevealAnswerDialogFragment
                = UpdateSubmissionRevealAnswerDialogFragment().apply {
            arguments = Bundle().apply {
                putLong(COURSE_ID_TAG, courseId)
                putLong(SUBMISSION_NUMBER_TAG, submissionNumber)
                // The enum is stored as its ordinal and rebuilt with values()[ordinal], so
                // reordering the RevealAnswer constants would change which value a stored argument
                // decodes to.
                putInt(REVEAL_ANSWER_TAG, revealAnswer.ordinal)
            }
        }
    }

    interface OnSucceededListener {
        fun onUpdateSubmissionRevealAnswerSucceeded(revealAnswer: RevealAnswer)
    }

    private var viewModel: UpdateSubmissionRevealAnswerDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside touches cannot close the dialog; it closes only through the
        // dismiss in the result handler.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        val dialog = SpinnerProgressDialog(context)
        dialog.setMessage(context.getString(R.string.updating))
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to this fragment, so it and its result outlive configuration
        // changes of this fragment.
        viewModel = ViewModelProviders.of(this).get(UpdateSubmissionRevealAnswerDialogViewModel::class.java)

        viewModel?.result?.observe(this) { result ->
            result ?: return@observe

            postOnUi {
                // Skipped once the fragment is gone or its state is saved, since dismissing then
                // would hit state-loss.
                if (!isAdded || isStateSaved) {
                    return@postOnUi
                }

                dismiss()

                // A canceled result ends here silently, after the dialog has already been
                // dismissed.
                if (result.cancelToken.isCanceled) {
                    return@postOnUi
                }

                if (result.exception != null) {
                    getDrateNixApp()?.busPost(ExceptionEvent(result.exception!!))
                    return@postOnUi
                }

                val revealedAnswer = result.value

                // A parent fragment that implements the listener wins over the activity; if
                // neither implements it, the success is dropped without notice.
                val listener = (parentFragment as? OnSucceededListener)
                        ?: (activity as? OnSucceededListener)
                listener?.onUpdateSubmissionRevealAnswerSucceeded(revealedAnswer!!)
            }
        }

        // If arguments is null, all three parameters are passed as null.
        viewModel?.updateRevealAnswerInSubmission(
                arguments?.getLong(COURSE_ID_TAG),
                arguments?.getLong(SUBMISSION_NUMBER_TAG),
                arguments?.run { RevealAnswer.values()[getInt(REVEAL_ANSWER_TAG)] }
        )
    }
}
