/*
 * Shows a single-button alert that cannot be cancelled, built from a message and an optional title
 * kept in the arguments. onCreate reads the arguments into fields before onCreateDialog uses them.
 * Pressing OK notifies an OnFatalErrorListener found on the parent fragment or else the activity,
 * passing no code or payload.
 */
package tv.dratenix.loilonote.dialog

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag

class FatalErrorDialogFragment : AppCompatDialogFragment() {
  interface OnFatalErrorListener {
    fun onFatalErrorDialogDismissed()
  }

  // Models

  private var message: String? = null
  private var title: String? = null

  // Lifecycle

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // With cancelling disabled, OK is the only way to close the dialog, so the listener callback
    // is the one exit the host can react to.
    this.isCancelable = false

    this.arguments?.let {
      this.message = it.getString(MESSAGE_TAG)

      if (it.containsKey(TITLE_TAG)) {
        this.title = it.getString(TITLE_TAG)
      }
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialogBuilder = AlertDialog.Builder(requireContext(), theme)
        .setMessage(this.message)
        .setPositiveButton(R.string.ok) { _, _ ->
          val listener = parentFragment as? FatalErrorDialogFragment.OnFatalErrorListener
              ?: activity as? FatalErrorDialogFragment.OnFatalErrorListener

          listener?.onFatalErrorDialogDismissed()
        }

    // setTitle is skipped when no title was passed, leaving the dialog without a title area.
    this.title?.let {
      dialogBuilder.setTitle(it)
    }

    return dialogBuilder.create()
  }

  companion object {
    fun newInstance(
        message: String,
        title: String? = null
    ): FatalErrorDialogFragment {
      val fragment = FatalErrorDialogFragment()

      val args = Bundle()

      args.putString(MESSAGE_TAG, message)

      if (title != null) {
        args.putString(TITLE_TAG, title)
      }

      fragment.arguments = args
      return fragment
    }

    // Arguments

    private val MESSAGE_TAG = createTag(FatalErrorDialogFragment.Companion, "message")
    private val TITLE_TAG = createTag(FatalErrorDialogFragment.Companion, "title")
  }
}
