/*
 * Shows a spinner dialog that the user can't cancel while a view model scoped to this fragment
 * loads the other courses for the course passed to newInstance, then reports the outcome.
 * onActivityCreated registers an observer on the view model's result and then starts the load.
 * Each non-null result is handled in a later UI post. The dialog dismisses itself and then either
 * posts an ExceptionEvent to the app bus or hands the course and the loaded list to the parent
 * fragment or activity that implements OnCompletedListener.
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
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.ListOtherCourseBySubjectDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

/**
 * ListOtherCoursesBySubjectDialogFragment.
 *
 * Shows a progress dialog while the other courses of the same subject are loaded.
 *
 */
class ListOtherCoursesBySubjectDialogFragment : AppCompatDialogFragment() {

  companion object {
    /**
     * Argument key shared by newInstance, which stores the course, and onActivityCreated, which
     * reads it back.
     */
    private val COURSE_TAG = createTag("course")

    fun newInstance(course: Course): ListOtherCoursesBySubjectDialogFragment {
      val result = ListOtherCoursesBySubjectDialogFragment()

      // The bundle gets Course's class loader so the parcelable course can be read back from the
      // arguments.
      val args = Bundle(Course::class.java.classLoader)
      args.putParcelable(COURSE_TAG, course)
      result.arguments = args
      return result
    }
  }

  interface OnCompletedListener {
    fun onListOtherCoursesBySubjectCompleted(course: Course, otherCourses: ArrayList<Course>)
  }

  private var viewModel: ListOtherCourseBySubjectDialogViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Back presses and outside touches can't close the dialog, so it closes only through dismiss()
    // in the result handler below.
    isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = requireContext()
    return SpinnerProgressDialog(context).also { dialog ->
      dialog.setMessage(context.getString(R.string.processing))
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    viewModel = ViewModelProviders.of(this).get(ListOtherCourseBySubjectDialogViewModel::class.java)
    viewModel?.result?.observe(this, Observer result@{ result ->
      if (result == null) {
        return@result
      }
      // Posted to the UI thread so that dismiss() and the listener run after the current dispatch,
      // and only when the fragment is still started and the request wasn't cancelled.
      postOnUi {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !result.cancelToken.isCanceled) {
          val exception = result.exception
          if (exception != null) {
            dismiss()
            getDrateNixApp()?.busPost(ExceptionEvent(exception))
          } else {
            val filtered = result.value
            dismiss()

            // If the course argument is missing, the handler stops here after the dismiss, and no
            // listener is told.
            val course = arguments?.getParcelable<Course>(COURSE_TAG) ?: return@postOnUi
            // The parent fragment takes precedence over the activity; if neither implements
            // OnCompletedListener, the result is dropped.
            when {
              parentFragment as? OnCompletedListener != null ->
                (parentFragment as OnCompletedListener).onListOtherCoursesBySubjectCompleted(
                    course, filtered)

              activity as? OnCompletedListener != null ->
                (activity as OnCompletedListener).onListOtherCoursesBySubjectCompleted(
                    course, filtered)
            }
          }
        }
      }
    })

    val course = arguments?.getParcelable<Course>(COURSE_TAG)
    viewModel?.loadListOtherCourseBySubject(course)
  }
}
