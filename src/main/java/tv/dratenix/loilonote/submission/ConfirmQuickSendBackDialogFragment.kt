/*
 * Asks the user to confirm a quick send-back through a dialog with a single OK button. OK notifies
 * an OnClickListener, which is taken from the parent fragment if it implements the interface and
 * from the activity otherwise.
 */
package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R

class ConfirmQuickSendBackDialogFragment : AppCompatDialogFragment() {
  interface OnClickListener {
    fun onConfirmQuickSendBackDialogOkButtonClicked()
  }


  // ==================================================================================================
  // Instance Methods
  // ==================================================================================================

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Since there is no negative button, this leaves OK as the only way to close the dialog.
    this.isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(requireContext(), this.theme)

    builder.setTitle(context?.getString(R.string.confirm_quick_send_back_title))
    builder.setMessage(context?.getString(R.string.confirm_quick_send_back_message))

    // The parent fragment takes priority. The activity is asked only when the parent does not
    // implement the listener, and if neither does, the click just dismisses the dialog.
    builder.setPositiveButton(context?.getString(R.string.ok)) { _, _ ->
      val fragmentClickListener = this.parentFragment as? OnClickListener
      if (fragmentClickListener != null) {
        fragmentClickListener.onConfirmQuickSendBackDialogOkButtonClicked()
      } else {
        val activityClickListener = this.activity as? OnClickListener
        activityClickListener?.onConfirmQuickSendBackDialogOkButtonClicked()
      }
    }

    return builder.create()
  }
}
