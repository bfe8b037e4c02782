/*
 * Shows a non-cancelable progress spinner while the view model loads a course list for the
 * UserGroupTag given to newInstance, then passes the group and the list to a listener. The
 * observer is registered before the load starts. Each result is re-posted to the UI thread, and it
 * is dropped if the fragment is not started or the result was canceled. Errors go to the app bus,
 * while successes go to the parent fragment or, failing that, the activity.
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
import tv.dratenix.loilonote.view_models.ListNotOwnCourseDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class ListNotOwnCoursesDialogFragment : AppCompatDialogFragment() {
    private var viewModel: ListNotOwnCourseDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the observer's dismiss() calls close the spinner, since the user cannot cancel it.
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


        viewModel = ViewModelProviders.of(this).get(ListNotOwnCourseDialogViewModel::class.java)
        viewModel?.result?.observe(this, Observer<Result<ArrayList<Course>>?> { result ->
            if (result == null) return@Observer

            postOnUi {
                // Results arriving while not started are dropped rather than acted on.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
                // A canceled result leaves the spinner showing and triggers no callback.
                if (result.cancelToken.isCanceled) return@postOnUi

                // On failure the dialog closes and the exception is posted on the app bus, and the
                // listener is never called.
                if (result.exception != null) {
                    dismiss()
                    getDrateNixApp(this)?.busPost(ExceptionEvent(result.exception))
                    return@postOnUi
                }

                // The value is passed straight to the listener, whose parameter is a non-null
                // ArrayList<Course>.
                val courses = result.value

                dismiss()
                // The group is read from arguments again, so if it is missing the dialog closes
                // with no callback.
                arguments?.getParcelable<UserGroupTag>(USER_GROUP_TAG)?.let { user ->
                    var listener = parentFragment as? OnCompletedListener
                    listener = listener ?: activity as? OnCompletedListener
                    listener?.onListNotOwnCoursesCompleted(user, courses)
                }
            }
        })

        // A missing group reaches the view model as null.
        viewModel?.loadListNotOwnCourseByUserGroup(arguments?.getParcelable(USER_GROUP_TAG))
    }

    interface OnCompletedListener {
        fun onListNotOwnCoursesCompleted(group: UserGroupTag, list: ArrayList<Course>)
    }

    companion object {
        private val USER_GROUP_TAG = createTag(this, "user_group")

        fun newInstance(group: UserGroupTag): ListNotOwnCoursesDialogFragment {
            return ListNotOwnCoursesDialogFragment().apply {
                // The bundle uses UserGroupTag's class loader so the parcelable can be
                // unmarshalled when it is read back.
                arguments = Bundle(UserGroupTag::class.java.classLoader).apply {
                    putParcelable(USER_GROUP_TAG, group)
                }
            }
        }
    }
}
