/*
 * Shows a spinner dialog while a view model looks up a user group by the code passed in the
 * fragment arguments, then dismisses itself and passes on the outcome. onActivityCreated attaches
 * the result observer and only then starts the request. A failure is posted to the app bus as an
 * ExceptionEvent, and a found group goes to an OnCompletedListener.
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
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.GetUserGroupByCodeDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class GetUserGroupByCodeDialogFragment : AppCompatDialogFragment() {
    companion object {
        private val USER_GROUP_CODE_TAG = createTag("user_group_code")

        /**
         * The code is stored in the arguments Bundle, so a fragment that is recreated still has it
         * when onActivityCreated starts the request.
         */
        fun newInstance(code: String): GetUserGroupByCodeDialogFragment {
            val fragment = GetUserGroupByCodeDialogFragment()
            val args = Bundle()
            args.putString(USER_GROUP_CODE_TAG, code)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The parent fragment or the host activity implements this to receive the group that was
     * found.
     */
    interface OnCompletedListener {
        fun onGetUserGroupByCodeCompleted(tag: UserGroupTag)
    }

    private var viewModel: GetUserGroupByCodeDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and taps outside do not cancel the dialog, so the dismiss calls in the
        // result observer close it.
        isCancelable = false
    }

    @Suppress("DEPRECATED_IDENTITY_EQUALS")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        val dialog = SpinnerProgressDialog(context)
        dialog.setMessage(context.getString(R.string.checking))
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel)) { _, _ ->
            // no op..
        }
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(GetUserGroupByCodeDialogViewModel::class.java)
        // The view model is scoped to this fragment and the observer to its lifecycle. Subscribing
        // before the request starts means no result is missed.
        viewModel?.result?.observe(this, Observer { promiseResult ->
            if (promiseResult === null) return@Observer

            // The checks below run when the posted block executes, not when the value arrives. A
            // canceled token returns early, so the dialog stays open.
            postOnUi {
                // STARTED の確認
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
                if (promiseResult.cancelToken.isCanceled) return@postOnUi

                val error = promiseResult.exception
                if (error != null) {
                    dismiss()

                    val app = getDrateNixApp()
                    app?.busPost(ExceptionEvent(error))

                } else {
                    val userGroupTag = promiseResult.value
                    dismiss()

                    // リスナの検索
                    @Suppress("DEPRECATED_IDENTITY_EQUALS")
                    val listener = ( parentFragment as? OnCompletedListener ) ?: ( activity as? OnCompletedListener )
                    // The parent fragment is tried first. If there is none, or it does not
                    // implement the interface, the activity is tried. If neither implements it,
                    // the group is dropped after the dialog closes.
                    listener?.onGetUserGroupByCodeCompleted(userGroupTag)
                }
            }
        })

        // リクエスト開始
        viewModel?.loadUserGroupByCode(arguments?.getString(USER_GROUP_CODE_TAG))
    }
}
