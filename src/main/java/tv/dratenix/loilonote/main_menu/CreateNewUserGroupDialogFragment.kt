/*
 * Shows a spinner dialog that the user cannot close while a user group with a given name is
 * created, then reports the result. newInstance stores the name as the single argument.
 * onActivityCreated observes the view model's result before reading the name and calling
 * createUserGroup. Results are handled on the UI thread and only while the fragment is started and
 * the result is not canceled. A failure closes the dialog and posts an ExceptionEvent to the app
 * bus, while a created group tag goes to the parent fragment or activity implementing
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
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.CreateNewUserGroupDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class CreateNewUserGroupDialogFragment : AppCompatDialogFragment() {
    companion object {
        private val USER_GROUP_NAME_TAG = createTag("user_group_name")

        fun newInstance(name: String): CreateNewUserGroupDialogFragment {
            val fragment = CreateNewUserGroupDialogFragment()
            val args = Bundle()
            // The name parameter is non-null, so the stored string is never null.
            args.putString(USER_GROUP_NAME_TAG, name)
            fragment.arguments = args
            return fragment
        }
    }

    private var viewModel: CreateNewUserGroupDialogViewModel? = null

    interface OnCompletedListener {
        fun onCreateNewGroupCompleted(tag: UserGroupTag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Disabling cancel means the spinner closes only from the result handler below.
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
        val viewModel = ViewModelProviders.of(this).get(CreateNewUserGroupDialogViewModel::class.java)
        this.viewModel = viewModel

        // Observation ends with this fragment's lifecycle, and a null value is ignored rather than
        // treated as a result.
        viewModel.result?.observe(this, Observer { result ->
            if (result == null) return@Observer
            postOnUi {
                // Both a stopped fragment and a canceled result leave the dialog open without
                // dismissing.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || result.cancelToken.isCanceled) return@postOnUi

                if (result.exception != null) {
                    dismiss()
                    // If getDrateNixApp returns null, the error is silently dropped after the
                    // dialog closes.
                    getDrateNixApp()?.busPost(ExceptionEvent(result.exception))
                }
                else {
                    val created = result.value
                    dismiss()
                    // The parent fragment is tried first, then the activity; if neither implements
                    // the interface, the new group tag is not delivered.
                    val listener = parentFragment as? OnCompletedListener
                            ?: activity as? OnCompletedListener
                    listener?.onCreateNewGroupCompleted(created)
                }
            }
        })

        // 引数を取り出す
        val name = arguments?.getString(USER_GROUP_NAME_TAG)
        // The name passed here is null only if the fragment has no arguments.
        viewModel.createUserGroup(name)
    }
}
