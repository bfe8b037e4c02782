/*
 * Shows a non-cancelable spinner dialog while a view model joins the user group given in the
 * arguments, then dismisses itself. The group is read from the arguments twice: into userGroup in
 * onCreate, and again for the request in onActivityCreated after the result observer is attached.
 * A failure goes to the app bus as an ExceptionEvent. On success the result value is ignored, and
 * userGroup is handed to an OnSucceededListener on the parent fragment or, failing that, the
 * activity.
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
import tv.dratenix.loilonote.view_models.JoinToUserGroupDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class JoinToUserGroupDialogFragment : AppCompatDialogFragment() {
    companion object {
        private val USER_GROUP_TAG = createTag("user_group")

        fun newInstance(tag: UserGroupTag): JoinToUserGroupDialogFragment {
            val fragment = JoinToUserGroupDialogFragment()
            // The Bundle gets UserGroupTag's class loader so that the parcelable can be
            // unmarshalled when it is read back in onCreate and onActivityCreated.
            val args = Bundle(UserGroupTag::class.java.classLoader)
            args.putParcelable(USER_GROUP_TAG, tag)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The parent fragment or the activity implements this. It receives the group from the
     * arguments, not from the request's result.
     */
    interface OnSucceededListener {
        fun onJoinToUserGroupSucceeded(tag: UserGroupTag)
    }

    /**
     * This is filled from the arguments in onCreate and is what the success listener receives.
     * When it is null, the dialog still closes but no listener is called.
     */
    internal var userGroup: UserGroupTag? = null

    private var viewModel: JoinToUserGroupDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userGroup = arguments?.getParcelable(USER_GROUP_TAG)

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

        viewModel = ViewModelProviders.of(this).get(JoinToUserGroupDialogViewModel::class.java)
        viewModel?.result?.observe(this, Observer { promiseResult ->
            if (promiseResult === null) return@Observer

            postOnUi {
                // If the fragment is not started when the posted block runs, the result is dropped
                // and no listener is called.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi

                // A canceled result returns before dismiss, leaving the dialog open.
                if (promiseResult.cancelToken.isCanceled) return@postOnUi

                val error = promiseResult.exception
                if (error != null) {
                    dismiss()

                    val app = getDrateNixApp()
                    app?.busPost(ExceptionEvent(error))

                } else {
                    // The result value is read but not passed on. The listener gets userGroup
                    // instead.
                    @Suppress("UNUSED_VARIABLE")
                    val none = promiseResult.value
                    dismiss()

                    userGroup?.let {
                        // リスナの検索
                        @Suppress("DEPRECATED_IDENTITY_EQUALS")
                        val listener =
                            ( parentFragment as? OnSucceededListener ) ?: ( activity as? OnSucceededListener )
                        // The parent fragment is tried before the activity. If neither implements
                        // OnSucceededListener, the success is not reported.
                        listener?.onJoinToUserGroupSucceeded(it)

                    }
                }
            }
        })

        // リクエスト開始
        viewModel?.joinToUserGroup(arguments?.getParcelable(USER_GROUP_TAG))
    }
}
