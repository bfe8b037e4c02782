/*
 * Asks the user to confirm signing out. Yes notifies a listener implementing
 * OnSignOutConfirmListener, and No only closes the dialog.
 */
package tv.dratenix.loilonote.sign_in

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R

class SignOutConfirmDialogFragment : AppCompatDialogFragment() {
	interface OnSignOutConfirmListener {
		fun onSignOutConfirmed()
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(requireContext(), theme)

		builder.setMessage(
			context?.getString(R.string.confirm_logout)
		)

		builder.setPositiveButton(context?.getString(R.string.yes)) { _, _ ->
			var parentListener = this.parentFragment as? OnSignOutConfirmListener
			if (parentListener == null) {
				parentListener = activity as? OnSignOutConfirmListener
			}
			parentListener?.onSignOutConfirmed()
		}

		builder.setNegativeButton(context?.getString(R.string.no)) { _, _ -> }

		return builder.create()
	}
}
