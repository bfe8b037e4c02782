/*
 * Asks the user to confirm a forced sign-out and reports the choice to the parent fragment, or to
 * the activity if the parent does not implement OnConfirmedListener. If neither implements it, the
 * dialog just closes.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment

import tv.dratenix.loilonote.R

class ConfirmForceSignOutDialogFragment : AppCompatDialogFragment() {

    interface OnConfirmedListener {
        fun onForceSignOutConfirmed()
        fun onForceSignOutCanceled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps are disabled, so one of the two buttons must be pressed.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext(), theme).apply {
            setMessage(R.string.confirm_force_sign_out)
            setNegativeButton(R.string.cancel) { _, _ ->
                val listener = (parentFragment as? OnConfirmedListener) ?: activity as? OnConfirmedListener
                listener?.onForceSignOutCanceled()
            }
            setPositiveButton(R.string.force_sign_out) { _, _ ->
                val listener = (parentFragment as? OnConfirmedListener) ?: activity as? OnConfirmedListener
                listener?.onForceSignOutConfirmed()
            }
        }.create()
    }
}
