/*
 * Asks the user to confirm a standard send-back with a non-cancelable dialog whose only button is
 * OK. OK is reported to an OnClickListener found on the parent fragment, or failing that on the
 * activity.
 */
package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R

class ConfirmStandardSendBackDialogFragment : AppCompatDialogFragment() {
  interface OnClickListener {
    fun onConfirmStandardSendBackDialogOkButtonClicked()
  }


  // ==================================================================================================
  // Instance Methods
  // ==================================================================================================

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Together with the lone OK button, this means the dialog ends only through the listener path
    // below.
    this.isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(requireContext(), this.theme)

    builder.setTitle(context?.getString(R.string.confirm_standard_send_back_title))
    builder.setMessage(context?.getString(R.string.confirm_standard_send_back_message))

    // The listener is looked up at click time rather than at creation, so it reflects the current
    // parent. If no host implements the interface, nothing is notified.
    builder.setPositiveButton(context?.getString(R.string.ok)) { _, _ ->
      val fragmentClickListener = this.parentFragment as? OnClickListener
      if (fragmentClickListener != null) {
        fragmentClickListener.onConfirmStandardSendBackDialogOkButtonClicked()
      } else {
        val activityClickListener = this.activity as? OnClickListener
        activityClickListener?.onConfirmStandardSendBackDialogOkButtonClicked()
      }
    }

    return builder.create()
  }
}
