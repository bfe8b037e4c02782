/*
 * Shows a spinner dialog that the user cannot close while a course is created for a given user
 * group and subject, then reports the outcome. newInstance packs both tags into the arguments.
 * onActivityCreated subscribes to the view model's result first and then reads the arguments back
 * and starts creation through the view model. Each result is handled later on the UI thread. An
 * error closes the dialog and is posted to the app's event bus as an ExceptionEvent, while a new
 * course closes the dialog and is handed to whichever parent fragment or activity implements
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
import tv.dratenix.loilonote.model.SubjectTag
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.CreateCourseDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class CreateCourseDialogFragment : AppCompatDialogFragment() {
    companion object {
        private val USER_GROUP_TAG = createTag("user_group")
        private val SUBJECT_TAG = createTag("subject")

        fun newInstance(userGroup: UserGroupTag,
                        subject: SubjectTag): CreateCourseDialogFragment {
            val fragment = CreateCourseDialogFragment()
            // The UserGroupTag class loader is passed so that the parcelable tags can be resolved
            // when the arguments are unmarshalled again.
            val args = Bundle(UserGroupTag::class.java.classLoader)
            args.putParcelable(USER_GROUP_TAG, userGroup)
            args.putParcelable(SUBJECT_TAG, subject)
            fragment.arguments = args
            return fragment
        }
    }

    private var viewModel: CreateCourseDialogViewModel? = null

    interface OnCompletedListener {
        fun onCreateCourseCompleted(course: Course)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches cannot close the spinner, so the dialog is dismissed
        // from the result handler, not by the user.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = SpinnerProgressDialog(context)
        dialog.setMessage(context.getString(R.string.creating))
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val viewModel = ViewModelProviders.of(this).get(CreateCourseDialogViewModel::class.java)
        this.viewModel = viewModel

        // Observation is bound to this fragment's lifecycle, so updates stop once it is destroyed;
        // a null value carries no result and is ignored.
        viewModel.result?.observe(this, Observer { result ->
            if (result == null) return@Observer
            postOnUi {
                // Returning here happens before dismiss, so a stopped fragment or a canceled
                // result leaves the spinner showing.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || result.cancelToken.isCanceled) return@postOnUi

                if (result.exception != null) {
                    dismiss()
                    // If getDrateNixApp returns null, the exception is dropped after the dialog
                    // closes.
                    getDrateNixApp()?.busPost(ExceptionEvent(result.exception))
                }
                else {
                    val course = result.value
                    dismiss()
                    // The parent fragment is checked before the activity; if neither implements
                    // the interface, the created course reaches no one.
                    val listener = parentFragment as? OnCompletedListener
                            ?: activity as? OnCompletedListener
                    listener?.onCreateCourseCompleted(course)
                }
            }
        })

        // 引数を取り出す
        val userGroup = arguments?.getParcelable<UserGroupTag>(USER_GROUP_TAG)
        val subject = arguments?.getParcelable<SubjectTag>(SUBJECT_TAG)
        // When the fragment has no arguments, both tags arrive at the view model as null.
        viewModel.createCourse(userGroup, subject)
    }
}
