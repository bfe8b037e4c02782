/*
 * Shows a non-cancelable spinner while a view model validates the teacher password stored in its
 * arguments, then reports the outcome. onActivityCreated obtains the view model, observes its
 * result and starts validation. Each result is posted to the UI thread, is held in pendingDelivery
 * if the fragment is not resumed, and is replayed by onResume. A canceled result is dropped, an
 * exception dismisses and posts an ExceptionEvent on the app bus, and success dismisses and calls
 * the parent fragment's or activity's listener.
 */
package tv.dratenix.loilonote.quicklogin

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import kotlin.Unit
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.QuickLoginValidateTeacherPasswordDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class QuickLoginValidateTeacherPasswordDialogFragment : AppCompatDialogFragment() {
    private var viewModel: QuickLoginValidateTeacherPasswordDialogViewModel? = null
    /**
     * Holds at most one deferred result; a later result arriving while paused overwrites an
     * earlier one.
     */
    private var pendingDelivery: (() -> Unit)? = null

    override fun onResume() {
        super.onResume()
        val delivery = pendingDelivery ?: return
        // The slot is cleared before running, so a replay that finds the fragment paused again can
        // store itself anew rather than being run twice.
        pendingDelivery = null
        delivery()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        return SpinnerProgressDialog(context).apply {
            setMessage(context.getString(R.string.processing))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this)
            .get(QuickLoginValidateTeacherPasswordDialogViewModel::class.java)

        viewModel?.result?.observe(this, object : Observer<Result<Unit>> {
            override fun onChanged(result: Result<Unit>?) {
                // Null values from the observed result are ignored.
                result ?: return

                postOnUi {
                    // A result arriving while paused is held and delivered again on resume.
                    if (!isResumed) {
                        // The replay calls onChanged again, which posts once more and repeats the
                        // checks against the state at that time.
                        pendingDelivery = { onChanged(result) }
                        return@postOnUi
                    }

                    if (result.cancelToken.isCanceled) return@postOnUi // If cancelled

                    val exception = result.exception
                    if (exception != null) {
                        dismiss()
                        drateNixApp?.busPost(ExceptionEvent(exception))
                        return@postOnUi
                    }

                    dismiss()

                    val listener = parentFragment as? InteractionListener ?: activity as? InteractionListener
                    listener?.onQuickLoginValidateTeacherPasswordSucceeded()
                }
            }
        })

        // This is null if the arguments or the key are absent, and the null is passed to the view
        // model unchanged.
        val teacherPassword = arguments
            ?.getString(TAG_TEACHER_PASSWORD)

        viewModel?.validateTeacherPassword(teacherPassword)
    }

    interface InteractionListener {
        fun onQuickLoginValidateTeacherPasswordSucceeded()
    }

    companion object {
        /**
         * The same key is written by newInstance and read in onActivityCreated.
         */
        private val TAG_TEACHER_PASSWORD = createTag(this, "teacher_password")

        /**
         * The password travels in the arguments bundle so it is still available if the framework
         * recreates the fragment.
         */
        fun newInstance(teacherPassword: String): QuickLoginValidateTeacherPasswordDialogFragment {
            return QuickLoginValidateTeacherPasswordDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(TAG_TEACHER_PASSWORD, teacherPassword)
                }
            }
        }
    }
}
