/*
 * Shows a non-cancelable spinner dialog while a view model loads courses for a given year, passing
 * along the caller's course list, then dismisses itself and hands the outcome on. The year and
 * list travel through the fragment arguments set in newInstance and are read back in onCreate.
 * onActivityCreated gets the view model, observes its result and only then starts the load. A
 * canceled result is dropped, an error goes to the app bus as an ExceptionEvent, and a value goes
 * to whichever parent fragment or activity implements ResultListener; the Cancel button resets the
 * view model.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.ArchivedNotOwnCourseLoadingDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class ArchivedNotOwnCourseLoadingDialogFragment : AppCompatDialogFragment() {

    companion object {
        private val YEAR_TAG = createTag(this, "year")
        private val MY_COURSES_TAG = createTag(this, "my_courses")

        /**
         * Stores both values in the arguments bundle so they are restored along with the fragment
         * instead of living only in fields.
         */
        fun newInstance(year: Int, myCourses: ArrayList<Course>): ArchivedNotOwnCourseLoadingDialogFragment =
            ArchivedNotOwnCourseLoadingDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(YEAR_TAG, year)
                    putParcelableArrayList(MY_COURSES_TAG, myCourses)
                }
            }
    }

    private var year: Int? = null
    private var myCourses: ArrayList<Course>? = null

    private var viewModel: ArchivedNotOwnCourseLoadingDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null only when there are no arguments at all; a bundle without the key yields 0.
        year = arguments?.getInt(YEAR_TAG)
        myCourses = arguments?.getParcelableArrayList(MY_COURSES_TAG)
        // Blocks back-press and outside-touch cancel, so the negative button's explicit cancel()
        // is the one route into onCancel.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        val simpleDialogFragment = SpinnerProgressDialog(context)
        simpleDialogFragment.setMessage(context.getString(R.string.loading))
        simpleDialogFragment.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel)) { dialog, _ ->
            dialog.cancel()
        }

        return simpleDialogFragment
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment, so the same view model and its pending result are found again
        // after recreation.
        viewModel = ViewModelProviders.of(this).get(ArchivedNotOwnCourseLoadingDialogViewModel::class.java)
        viewModel?.result?.observe(this, Observer { result ->
            if (result == null) {
                return@Observer
            }
            // Posted to the UI queue so dismiss runs after the current delivery, and skipped
            // entirely when the fragment is not started.
            postOnUi {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    return@postOnUi
                }
                dismiss()
                // Checked after dismiss so a canceled load still closes the dialog but delivers
                // nothing.
                if (result.cancelToken.isCanceled) {
                    return@postOnUi
                }
                val exception = result.exception
                if (exception != null) {
                    getDrateNixApp(this@ArchivedNotOwnCourseLoadingDialogFragment)?.busPost(ExceptionEvent(exception))
                    return@postOnUi
                }
                val archivedNotOwnCourses = result.value

                // dispatch archivedNotOwnCourses to ResultListener.
                // If no listener can be found, or in other words if no listener can be handled this result, just ended here.
                val resultListener: ResultListener? = (parentFragment as? ResultListener ?: activity as? ResultListener)
                resultListener?.onArchivedNotOwnCoursesLoadSucceeded(archivedNotOwnCourses)
            }
        })
        // Called after observe is registered so the result this load produces reaches the
        // observer.
        viewModel?.loadArchivedNotOwnCoursesOfYear(year, myCourses)
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        // A cancel arriving while not resumed leaves the view model's state untouched.
        if (!isResumed) {
            return
        }
        viewModel?.reset()
    }

    interface ResultListener {
        fun onArchivedNotOwnCoursesLoadSucceeded(archivedNotOwnCourses: ArrayList<Course>)
    }
}
