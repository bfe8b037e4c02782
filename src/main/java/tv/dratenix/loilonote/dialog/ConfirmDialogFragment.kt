/*
 * Shows a non-cancelable yes/no alert whose message, optional title, integer code and optional
 * transit Bundle come from the arguments built by newInstance. onCreate copies those arguments
 * into fields, and onCreateDialog, which the fragment lifecycle runs afterwards, builds the
 * AlertDialog from them. Each button looks for a listener on the parent fragment first and the
 * host activity second. It then hands that listener the code and transit, so one host can tell
 * several dialogs apart and get its own data back.
 */
package tv.dratenix.loilonote.dialog

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag

class ConfirmDialogFragment : AppCompatDialogFragment() {
  interface OnConfirmedListener {
    fun onConfirmDialogConfirmed(code: Int?, transit: Bundle?)
  }

  interface OnCanceledListener {
    fun onConfirmDialogCanceled(code: Int?, transit: Bundle?)
  }

  // Models

  private var code: Int? = null
  private var message: String? = null
  private var title: String? = null
  private var transit: Bundle? = null

  // Lifecycle

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Back press and outside touches no longer dismiss the dialog, so it closes only through one
    // of its two buttons.
    this.isCancelable = false

    this.arguments?.let {
      // getInt yields 0 if the key is absent, but newInstance always puts it, so code stays null
      // only when the fragment has no arguments at all.
      this.code = it.getInt(CODE_TAG)

      this.message = it.getString(MESSAGE_TAG)

      if (it.containsKey(TITLE_TAG)) {
        this.title = it.getString(TITLE_TAG)
      }

      if (it.containsKey(TRANSIT_TAG)) {
        this.transit = it.getBundle(TRANSIT_TAG)
      }
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialogBuilder = AlertDialog.Builder(requireContext(), theme)
        .setMessage(this.message)
        .setNegativeButton(R.string.cancel) { _, _ ->
          val listener = parentFragment as? ConfirmDialogFragment.OnCanceledListener
              ?: activity as? ConfirmDialogFragment.OnCanceledListener

          listener?.onConfirmDialogCanceled(this.code, this.transit)
        }
        .setPositiveButton(R.string.ok) { _, _ ->
          val listener = parentFragment as? ConfirmDialogFragment.OnConfirmedListener
              ?: activity as? ConfirmDialogFragment.OnConfirmedListener

          listener?.onConfirmDialogConfirmed(this.code, this.transit)
        }

    this.title?.let {
      dialogBuilder.setTitle(it)
    }

    return dialogBuilder.create()
  }

  companion object {
    fun newInstance(
        code: Int,
        message: String,
        title: String? = null,
        transit: Bundle? = null
    ): ConfirmDialogFragment {
      val fragment = ConfirmDialogFragment()
      val args = Bundle()

      args.putInt(CODE_TAG, code)
      args.putString(MESSAGE_TAG, message)

      if (title != null) {
        args.putString(TITLE_TAG, title)
      }

      if (transit != null) {
        args.putBundle(TRANSIT_TAG, transit)
      }

      fragment.arguments = args
      return fragment
    }

    // Arguments

    private val CODE_TAG = createTag(ConfirmDialogFragment.Companion, "code")
    private val MESSAGE_TAG = createTag(ConfirmDialogFragment.Companion, "message")
    private val TITLE_TAG = createTag(ConfirmDialogFragment.Companion, "title")
    private val TRANSIT_TAG = createTag(ConfirmDialogFragment.Companion, "transit")
  }
}
