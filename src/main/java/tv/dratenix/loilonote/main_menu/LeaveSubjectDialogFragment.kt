/*
 * Shows a non-cancelable progress spinner while the view model leaves the course's subject, then
 * closes the open note and reports the course and its other courses to a listener. newInstance
 * writes both into the arguments bundle, and onCreate reads them back into fields.
 * onActivityCreated binds the result observer and then starts the request. Each result is handled
 * on the UI thread through postOnUi. The listener is the parent fragment if it implements
 * OnCompletedListener, otherwise the hosting activity.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import java.io.IOException
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.LeaveSubjectDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class LeaveSubjectDialogFragment : AppCompatDialogFragment() {
    private var course: Course? = null
    private var otherCoursesInSubject: ArrayList<Course>? = null

    private var viewModel: LeaveSubjectDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside taps cannot close the spinner, so only the dismiss() calls in
        // the observer close it.
        isCancelable = false

        course = arguments?.getParcelable(COURSE_TAG)
        otherCoursesInSubject = arguments?.getParcelableArrayList(OTHER_COURSES_IN_SUBJECT_TAG)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        return SpinnerProgressDialog(context).apply {
            setMessage(context.getString(R.string.processing))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        // The view model is scoped to this fragment, and the observer below is tied to this
        // fragment's lifecycle.
        viewModel = ViewModelProviders.of(this).get(LeaveSubjectDialogViewModel::class.java)
        viewModel?.result?.observe(this, Observer<Result<Unit>?> { result ->
            if (result == null) return@Observer

            postOnUi {
                // Skips results that arrive while stopped, because dismiss() and listener calls
                // need a started fragment.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
                // A canceled result is ignored entirely, so the spinner stays open and no listener
                // is told.
                if (result.cancelToken.isCanceled) return@postOnUi

                if (result.exception != null) {
                    // Every branch that calls a listener or posts to the bus dismisses first.
                    dismiss()
                    when (result.exception) {
                        // A network failure is still treated as having left the subject
                        is IOException -> {
                            leaveSubjectSucceeded()
                        }
                        else -> {
                            // Any other exception goes to the app-wide bus as an ExceptionEvent,
                            // and the listener is not called.
                            getDrateNixApp(this)?.busPost(ExceptionEvent(result.exception))
                        }
                    }
                } else {
                    result.value

                    dismiss()
                    leaveSubjectSucceeded()
                }
            }
        })

        // The course is read from arguments again rather than taken from the field, and a missing
        // course is passed on as null.
        viewModel?.leaveSubject(arguments?.getParcelable(COURSE_TAG))
    }

    /**
     * The note is closed in every case, but the listener is called only when both the course and
     * the other-courses list were present in the arguments.
     */
    private fun leaveSubjectSucceeded() {
        getDrateNixApp(this)?.userSession?.closeNote()
        course?.let { course ->
            otherCoursesInSubject?.let { otherCoursesInSubject ->
                var listener = parentFragment as? OnCompletedListener
                // When both the parent fragment and the activity implement the interface, the
                // parent fragment is the one that is called.
                listener = listener ?: activity as? OnCompletedListener
                listener?.onLeaveSubjectSucceeded(course, otherCoursesInSubject)
            }
        }
    }

    interface OnCompletedListener {
        fun onLeaveSubjectSucceeded(course: Course, otherCoursesInSubject: ArrayList<Course>)
    }

    companion object {
        /**
         * newInstance and onCreate must use these same keys to write and read the arguments.
         */
        private val COURSE_TAG = createTag(this, "course")
        private val OTHER_COURSES_IN_SUBJECT_TAG = createTag(this, "other_courses_in_subject")

        fun newInstance(course: Course, otherCoursesInSubject: ArrayList<Course>): LeaveSubjectDialogFragment {
            return LeaveSubjectDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(COURSE_TAG, course)
                    putParcelableArrayList(OTHER_COURSES_IN_SUBJECT_TAG, otherCoursesInSubject)
                }
            }
        }
    }
}
