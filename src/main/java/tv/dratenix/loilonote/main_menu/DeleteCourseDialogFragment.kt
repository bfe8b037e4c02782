/*
 * Shows a spinner dialog that the user cannot cancel while a view model deletes one course, then
 * tells the host which outcome occurred. The course travels in the arguments. onCreate reads it
 * into the course field used for the callbacks, and onActivityCreated passes it again to
 * deleteCourse after subscribing to the view model's result. A
 * ShouldExitSubjectInsteadDeleteCourseException is not treated as a general failure: it becomes
 * onDeleteCourseUsedByOtherTeachers with the courses it carries. Any other exception goes to the
 * app bus as an ExceptionEvent, and success calls onDeleteCourseSucceeded.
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
import tv.dratenix.loilonote.session.ShouldExitSubjectInsteadDeleteCourseException
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.DeleteCourseDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class DeleteCourseDialogFragment : AppCompatDialogFragment() {
    companion object {
        private val COURSE_TAG = createTag(this, "course")

        fun newInstance(course: Course) = DeleteCourseDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable(COURSE_TAG, course)
            }
        }
    }

    /**
     * Implementations are looked up at delivery time, first on the parent fragment and then on the
     * activity.
     */
    interface OnCompletedListener {
        fun onDeleteCourseSucceeded(course: Course)
        fun onDeleteCourseUsedByOtherTeachers(course: Course, otherCoursesInSubject: ArrayList<Course>)
    }

    private var viewModel: DeleteCourseDialogViewModel? = null
    /**
     * Re-read from the arguments in every onCreate, so it is set again after the fragment is
     * recreated.
     */
    private var course: Course? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With cancelling disabled, the spinner closes only when a result arrives.
        isCancelable = false

        course = arguments?.getParcelable(COURSE_TAG)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return SpinnerProgressDialog(requireContext()).apply {
            setMessage(getString(R.string.deleting))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val viewModelProvider = ViewModelProviders.of(this)
        viewModel = viewModelProvider.get(DeleteCourseDialogViewModel::class.java)

        viewModel?.result?.observe(this, Observer { result ->
            if (result == null) return@Observer

            // The result is re-posted with postOnUi, and the lifecycle is checked again inside the
            // posted block.
            postOnUi {
                // Results are dropped while the fragment is not started, so dismiss() is never
                // called in a stopped state.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi

                if (result.cancelToken.isCanceled) return@postOnUi

                result.exception?.let { exception ->
                    dismiss()

                    // The dialog is already dismissed before either branch runs, so listeners act
                    // with the spinner gone.
                    when (exception) {
                        is ShouldExitSubjectInsteadDeleteCourseException -> {
                            // These courses are handed unchanged to the listener, together with
                            // the course whose deletion was attempted.
                            val otherCoursesInSubject = exception.courses

                            val course = this.course

                            // Without a course from the arguments there is nothing to report, so
                            // no listener is called.
                            if (course == null) return@postOnUi

                            (parentFragment as? OnCompletedListener
                                    ?: activity as? OnCompletedListener)
                                    ?.onDeleteCourseUsedByOtherTeachers(course, otherCoursesInSubject)
                        }

                        else -> {
                            // unknown error
                            getDrateNixApp()?.busPost(ExceptionEvent(exception))
                        }
                    }

                    return@postOnUi
                }

                result.value

                dismiss()

                // If course is null the dialog still closes, but no listener is told of the
                // success.
                course?.let { course ->
                    (parentFragment as? OnCompletedListener
                            ?: activity as? OnCompletedListener)
                            ?.onDeleteCourseSucceeded(course)
                }
            }
        })

        viewModel?.deleteCourse(arguments?.getParcelable(COURSE_TAG))
    }
}
