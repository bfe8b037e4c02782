/*
 * Shows a dialog saying quick login is enabled and offers to disable it. The positive button is
 * ignored unless the fragment is resumed and ClickBacklash accepts the click. An accepted click is
 * passed to the parent fragment if it implements OnConfirmedListener, and otherwise to the
 * activity.
 */
package tv.dratenix.loilonote.quicklogin

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.util.ClickBacklash

class QuickLoginSettingsDialogFragment: AppCompatDialogFragment() {
    /**
     * Whichever host implements this decides what disabling means; the dialog itself changes
     * nothing.
     */
    interface OnConfirmedListener {
        fun onQuickLoginSettingsDialogLogOut()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The back key and outside touches do not dismiss the dialog, so only its two buttons
        // close it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext(), theme)
                .setTitle(R.string.login_settings)
                .setMessage(R.string.quick_login_is_enabled)
                .setNegativeButton(R.string.cancel) { _, _ ->
                }
                .setPositiveButton(R.string.make_disable) { _, _ ->
                    if (isResumed && ClickBacklash.accept()) {
                        ((parentFragment as? OnConfirmedListener) ?: activity as? OnConfirmedListener)?.onQuickLoginSettingsDialogLogOut()
                    }
                }
                .create()
    }
}
