/*
 * Shows a non-cancelable spinner dialog while FullySignOutDialogViewModel performs a full
 * sign-out, then closes itself and notifies whichever parent fragment or activity implements
 * OnFullySignOutListener. onActivityCreated gets the view model, subscribes to its result
 * LiveData, and only then starts the sign-out. The same path runs whether the result carries an
 * exception or not. lockOrientation is called in onStart and unlockOrientation in onStop, so the
 * two calls pair up across each visible period.
 */
package tv.dratenix.loilonote.sign_in

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.FullySignOutDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.support.LoiLog

internal class FullySignOutDialogFragment : AppCompatDialogFragment() {
    /**
     * Null until onActivityCreated; ViewModelProviders scopes the instance to this fragment.
     */
    private var viewModel: FullySignOutDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Blocks back-button and outside-touch dismissal, so only the result observer closes the
        // dialog.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = SpinnerProgressDialog(context)

        dialog.setMessage(context.getString(R.string.logging_out))

        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(FullySignOutDialogViewModel::class.java)

        // With this fragment as lifecycle owner, values are delivered only while it is at least
        // STARTED; null values are skipped.
        viewModel?.result?.observe(this, Observer { result ->
            result ?: return@Observer

            // Deferred to the UI loop so dismiss() runs outside the LiveData dispatch; if the
            // fragment is no longer started by then, the result is dropped.
            postOnUi {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    return@postOnUi
                }

                // Failures are only logged; the dialog closes and the listener is notified either way.
                if (!result.cancelToken.isCanceled) {
                    result.exception?.also {
                        LoiLog.w("Exception occurred. But ignoring.", it)
                    }
                }

                dismiss()

                ((parentFragment as? OnFullySignOutListener) ?: (activity as? OnFullySignOutListener))?.onFullySignedOut()
            }
        })

        // Started after observe so the observer is already registered when a result is published.
        viewModel?.fullySignOut()
    }

    override fun onStart() {
        super.onStart()

        getDrateNixActivity(this)?.lockOrientation()
    }

    override fun onStop() {
        super.onStop()

        getDrateNixActivity(this)?.unlockOrientation()
    }

    interface OnFullySignOutListener {
        fun onFullySignedOut()
    }
}
