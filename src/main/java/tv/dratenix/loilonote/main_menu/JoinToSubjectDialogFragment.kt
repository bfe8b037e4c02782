/*
 * Shows a non-cancelable spinner dialog while a view model joins the subject passed in the
 * arguments, then dismisses itself and reports the outcome. The request starts in
 * onActivityCreated after the result observer is attached. On failure an ExceptionEvent goes to
 * the app bus. On success the user session's note is closed, and then the course list goes to an
 * OnCompletedListener, looked up on the parent fragment and then on the activity.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SubjectTag
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.JoinToSubjectDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class JoinToSubjectDialogFragment : AppCompatDialogFragment() {

    companion object {
        private val SUBJECT_TAG = createTag("subject")

        fun newInstance(subject: SubjectTag): JoinToSubjectDialogFragment {
            val fragment = JoinToSubjectDialogFragment()

            // The Bundle gets SubjectTag's class loader so that the parcelable subject can be read
            // back from the arguments.
            val args = Bundle(SubjectTag::class.java.classLoader)
            args.putParcelable(SUBJECT_TAG, subject)

            fragment.arguments = args

            return fragment
        }
    }

    /**
     * The parent fragment or the activity implements this to receive the courses returned by the
     * join.
     */
    interface OnCompletedListener {
        fun onJoinToSubjectCompleted(courses: List<Course>)
    }

    private var viewModel: JoinToSubjectDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    @Suppress("DEPRECATED_IDENTITY_EQUALS")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        // No button is added, unlike the user-group lookup dialog. With isCancelable false, the
        // dismiss calls below are how it closes.
        val dialog = SpinnerProgressDialog(context)
        dialog.setMessage(context.getString(R.string.creating))

        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(JoinToSubjectDialogViewModel::class.java)
        // A null value means no result yet; any later value is handled while the fragment is
        // started.
        viewModel?.result?.observe(this, Observer { promiseResult ->
            if (promiseResult === null) return@Observer

            postOnUi {
                // STARTED の確認
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
                // A canceled result returns before dismiss, so the dialog is not closed on this
                // path.
                if (promiseResult.cancelToken.isCanceled) return@postOnUi

                val error = promiseResult.exception
                if (error != null) {
                    dismiss()

                    val app = getDrateNixApp()
                    app?.busPost(ExceptionEvent(error))

                } else {
                    val courses = promiseResult.value
                    dismiss()

                    val app = getDrateNixApp()
                    // closeNote runs after the dialog is dismissed and before the listener is
                    // called. If the app or its session is null, the call is skipped.
                    app?.userSession?.closeNote()

                    // リスナの検索
                    @Suppress("DEPRECATED_IDENTITY_EQUALS")
                    val listener = ( parentFragment as? OnCompletedListener ) ?: ( activity as? OnCompletedListener )
                    // The listener gets the course list taken from the result value.
                    listener?.onJoinToSubjectCompleted(courses)
                }
            }
        })

        // リクエスト開始
        viewModel?.joinToSubject(arguments?.getParcelable(SUBJECT_TAG))
    }
}
