/*
 * Shows a non-cancelable "processing" spinner while a fragment-scoped view model loads the code of
 * one user group, whose id travels in the arguments Bundle. onActivityCreated subscribes to the
 * view model's result before starting the load. Each result is handled on the UI thread: it is
 * dropped if the fragment is not started or the token is canceled. On error, the dialog is
 * dismissed and the exception is posted to the app bus. On success, the dialog is dismissed and
 * the code is handed to the listener.
 */
package tv.dratenix.loilonote.teacher

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.GetUserGroupCodeDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class GetUserGroupCodeDialogFragment : AppCompatDialogFragment() {
    companion object {
        /**
         * The same key is used for the write in newInstance and the read that starts the load.
         */
        private val USER_GROUP_ID = createTag("user_group_id")

        fun newInstance(userGroupId: Long): GetUserGroupCodeDialogFragment = GetUserGroupCodeDialogFragment().apply {
            arguments = Bundle().apply {
                putLong(USER_GROUP_ID, userGroupId)
            }
        }
    }

    interface OnCompletedListener {
        fun onGetUserGroupCodeSucceeded(userGroupCode: String)
    }

    private var viewModel: GetUserGroupCodeDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The user cannot close the spinner; only the handler's dismiss calls remove it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        val dialog = SpinnerProgressDialog(context)
        dialog.setMessage(context.getString(R.string.processing))
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(GetUserGroupCodeDialogViewModel::class.java)

        viewModel?.result?.observe(this) { result ->
            result ?: return@observe

            postOnUi {
                // Results arriving while not started are ignored, avoiding
                // dismiss after state is saved.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) == false) {
                    return@postOnUi
                }

                if (result.cancelToken.isCanceled) {
                    return@postOnUi
                }

                // The error and success paths each dismiss before acting, so the spinner is gone
                // before the bus event or the listener call.
                if (result.exception != null) {
                    dismiss()
                    getDrateNixApp()?.busPost(ExceptionEvent(result.exception))
                    return@postOnUi
                }

                dismiss()

                val userGroupCode = result.value

                // A parent fragment is checked before the activity; if neither implements the
                // listener, the code is not delivered.
                val listener = (parentFragment as? OnCompletedListener)
                        ?: (activity as? OnCompletedListener)
                listener?.onGetUserGroupCodeSucceeded(userGroupCode)
            }
        }

        // A null arguments Bundle passes null as the group id.
        viewModel?.loadUserGroupCode(arguments?.getLong(USER_GROUP_ID))
    }
}
