/*
 * Shows a spinner dialog that the user cannot cancel while a view model creates a subject and
 * course for a user group, then hands the created course to whichever host listens. newInstance
 * packs the group and subject name into the arguments. onActivityCreated gets the fragment-scoped
 * view model, subscribes to its result, and only then starts the creation from those arguments.
 * Each result is re-posted with postOnUi and checked against the lifecycle and its cancel token.
 * It is then either reported as an ExceptionEvent on the app bus or passed to an
 * OnCompletedListener.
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
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.CreateSubjectAndCourseDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

/**
 * A view to display a spinner-style loading indicator
 * until subject-course creation completes or an error occurs.
 */
class CreateSubjectAndCourseDialogFragment : AppCompatDialogFragment() {
    companion object {
        private val USER_GROUP_TAG = createTag(this, "user_group")
        private val SUBJECT_NAME_TAG = createTag(this, "subject_name")

        fun newInstance(userGroup: UserGroupTag, subjectName: String) = CreateSubjectAndCourseDialogFragment().apply {
            // The bundle is built with UserGroupTag's class loader so the parcelable group can be
            // unmarshalled when the arguments are read back.
            arguments = Bundle(UserGroupTag::class.java.classLoader).apply {
                putParcelable(USER_GROUP_TAG, userGroup)
                putString(SUBJECT_NAME_TAG, subjectName)
            }
        }
    }

    /**
     * The parent fragment is tried first, then the activity; if neither implements this interface,
     * the created course is not delivered anywhere.
     */
    interface OnCompletedListener {
        fun onCreateSubjectAndCourseCompleted(course: Course)
    }

    private var viewModel: CreateSubjectAndCourseDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside taps cannot close the spinner, so it stays until a result
        // dismisses it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return SpinnerProgressDialog(requireContext()).apply {
            setMessage(getString(R.string.creating))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ViewModelProviders scopes the view model to this fragment, so the same instance is
        // returned after a configuration change.
        val viewModelProvider = ViewModelProviders.of(this)
        viewModel = viewModelProvider.get(CreateSubjectAndCourseDialogViewModel::class.java)

        // Null values carry no outcome yet and are skipped.
        viewModel?.result?.observe(this, Observer { result ->
            if (result == null) return@Observer

            postOnUi {
                // Results arriving while the fragment is not started are ignored, which keeps
                // dismiss() away from a saved state.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi

                // A canceled result returns without dismissing or notifying anything.
                if (result.cancelToken.isCanceled) return@postOnUi

                result.exception?.let { exception ->
                    dismiss()

                    getDrateNixApp()?.busPost(ExceptionEvent(exception))

                    return@postOnUi
                }

                val course = result.value

                dismiss()

                // Pass the created course to the parent fragment or the activity.
                var listener: OnCompletedListener? = parentFragment as? OnCompletedListener
                if (listener == null) {
                    listener = activity as? OnCompletedListener
                }
                listener?.onCreateSubjectAndCourseCompleted(course)
            }
        })

        // Either value may be null, for example when the fragment was not built through
        // newInstance; both are forwarded unchanged.
        val userGroupTag: UserGroupTag? = arguments?.getParcelable(USER_GROUP_TAG)
        val subjectName: String? = arguments?.getString(SUBJECT_NAME_TAG)
        viewModel?.createSubjectAndCourse(userGroupTag, subjectName)
    }
}
