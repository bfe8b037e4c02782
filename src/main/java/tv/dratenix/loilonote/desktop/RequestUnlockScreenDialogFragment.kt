/*
 * Shows a spinner dialog that cannot be cancelled while the view model requests a screen unlock,
 * then reports the outcome. onActivityCreated attaches the result observer and then calls
 * requestUnlockScreen. Each result is handled in a task posted to the UI thread and ignored if the
 * fragment is below STARTED. A failure is posted to the app bus as an ExceptionEvent. A success
 * passes its Boolean to the parent fragment or activity that implements OnSucceededListener.
 */
package tv.dratenix.loilonote.desktop

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.RequestUnlockScreenDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class RequestUnlockScreenDialogFragment : AppCompatDialogFragment() {

    interface OnSucceededListener {
        fun onRequestUnlockScreenSucceeded(unlocked: Boolean)
    }

    private var viewModel: RequestUnlockScreenDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The spinner cannot be closed by the user; only a delivered result dismisses it.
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
        viewModel = ViewModelProviders.of(this).get(RequestUnlockScreenDialogViewModel::class.java)

        viewModel?.result?.observe(this@RequestUnlockScreenDialogFragment, Observer {
            it ?: return@Observer

            postOnUi {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
                // Dismissal comes before the cancel check, so a canceled result still closes the
                // spinner without notifying anyone.
                dismiss()

                if (it.cancelToken.isCanceled) return@postOnUi

                if (it.exception != null) {
                    // Failures go only to the bus, never to OnSucceededListener.
                    getDrateNixApp()?.busPost(ExceptionEvent(it.exception!!))
                    return@postOnUi
                }

                // The parent fragment takes precedence; if neither it nor the activity implements
                // the interface, the success is dropped.
                val listener = parentFragment as? OnSucceededListener
                            ?: (activity as? OnSucceededListener)
                listener?.onRequestUnlockScreenSucceeded(it.value)
            }
        })
        // The request starts only after the observer is attached in this method.
        viewModel?.requestUnlockScreen()
    }
}
