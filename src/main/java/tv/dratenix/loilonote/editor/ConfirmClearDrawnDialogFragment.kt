/*
 * Asks the user to confirm clearing all drawn elements; on OK it notifies the parent fragment if
 * that fragment implements the listener, otherwise the activity.
 */
package tv.dratenix.loilonote.editor

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R

/**
 * Fragment for confirm clear drawn elements.
 *
 */
class ConfirmClearDrawnDialogFragment: AppCompatDialogFragment() {
    interface OnClearDrawnConfirmedListener {
        fun onClearDrawnConfirmed()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), theme)
        builder.setMessage(getString(R.string.confirm_delete_all))
        // The empty handler makes Cancel only dismiss the dialog.
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
        builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
            val listener = (parentFragment as? OnClearDrawnConfirmedListener)
                           ?: (activity as? OnClearDrawnConfirmedListener)
            // If neither host implements the listener, OK just closes the dialog with no callback.
            listener?.onClearDrawnConfirmed()
        }
        return builder.create()
    }
}
