/*
 * Shows a spinner dialog while the view model runs impersonate for the user id passed to
 * newInstance. The observer is attached before impersonate is started. Results arrive through
 * postOnUi. A failure dismisses the dialog and posts an ExceptionEvent to the app bus. Success
 * dismisses it and notifies the parent fragment or activity through InteractionListener.
 */
package tv.dratenix.loilonote.quicklogin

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
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.QuickLoginDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class QuickLoginDialogFragment: AppCompatDialogFragment() {
    interface InteractionListener {
        fun onQuickLoginDialogLoginCompleted()
    }

    private var viewModel: QuickLoginDialogViewModel? = null

    companion object {
        private val TAG_USER_ID = createTag("user_id")

        fun newInstance(userId: Long): QuickLoginDialogFragment {
            val fragment = QuickLoginDialogFragment()
            val args = Bundle()
            args.putLong(TAG_USER_ID, userId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The spinner cannot be cancelled by the user. It is closed by the dismiss() calls in the
        // observer below.
        setCancelable(false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        val context = requireContext()
        return SpinnerProgressDialog(context).apply {
            setMessage(context.getString(R.string.logging_in))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this)
            .get(QuickLoginDialogViewModel::class.java)

        viewModel?.result?.observe(this, Observer { result ->
            result ?: return@Observer
            postOnUi {
                if(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
                // Results from a canceled operation are dropped, and so is any result that arrives
                // while the fragment is not started.
                if(result.cancelToken.isCanceled) return@postOnUi
                // On failure the dialog is dismissed first. If getDrateNixApp returns null, the
                // exception is not posted.
                result.exception?.let {
                    dismiss()
                    getDrateNixApp(this)?.busPost(ExceptionEvent(it))
                    return@postOnUi
                } ?: result.value

                // Dismissing happens before the listener is notified. As with errors, the parent
                // fragment is tried before the activity.
                dismiss()
                ((parentFragment as? InteractionListener) ?: (activity as? InteractionListener))?.onQuickLoginDialogLoginCompleted()
            }
        })

        // With no arguments this passes null. A bundle missing the key would yield 0 from getLong.
        viewModel?.impersonate(arguments?.getLong(TAG_USER_ID))
    }
}
