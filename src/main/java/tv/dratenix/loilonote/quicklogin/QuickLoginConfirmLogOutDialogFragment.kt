/*
 * Shows an alert asking the user to confirm disabling quick login, which back press and outside
 * touch cannot cancel. The cancel button closes it without any callback. The sign-out button
 * notifies the parent fragment if it implements OnConfirmedListener, otherwise the activity.
 */
package tv.dratenix.loilonote.quicklogin

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.util.ClickBacklash

class QuickLoginConfirmLogOutDialogFragment: AppCompatDialogFragment() {
    interface OnConfirmedListener {
        fun onQuickLoginConfirmLogOutDialogConfirmed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        setCancelable(false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        // setStyle left the theme at 0, so the builder falls back to the context's default alert
        // dialog theme.
        return AlertDialog.Builder(requireContext(), theme)
            .setMessage(R.string.confirm_disable_quick_login)
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .setPositiveButton(R.string.sign_out) { _, _ ->
                if(!isResumed) return@setPositiveButton
                // A positive click is acted on only while the fragment is resumed and
                // ClickBacklash.accept() allows it.
                if (!ClickBacklash.accept()) return@setPositiveButton
                ((
                        parentFragment as? OnConfirmedListener
                        ) ?: (
                        activity as? OnConfirmedListener
                        ))?.onQuickLoginConfirmLogOutDialogConfirmed()
            }
            .create()
    }
}
