package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R

/**
 * Tells the user that annotating a submitted document was stopped because the network went
 * offline. OK only closes it.
 */
class AnnotationAbortedDialogFragment : AppCompatDialogFragment() {
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // requireContext throws if the fragment is not attached.
    val builder = AlertDialog.Builder(requireContext(), this.theme)

    builder.setMessage(context?.getString(R.string.annotation_aborted_message))
    // A null listener means the button only dismisses the dialog.
    builder.setPositiveButton(context?.getString(R.string.ok), null)

    return builder.create()
  }
}
