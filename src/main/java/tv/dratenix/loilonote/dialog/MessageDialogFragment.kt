/*
 * Shows a non-cancelable informational alert with one OK button. It carries an integer code and an
 * optional transit Bundle that are handed back to the host on dismissal. Two newInstance overloads
 * fill the arguments, onCreate copies them into fields, and onCreateDialog, which runs later in
 * the fragment lifecycle, builds the dialog from those fields. The listener is looked up on the
 * parent fragment first, then on the activity.
 */
package tv.dratenix.loilonote.dialog

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag

class MessageDialogFragment : AppCompatDialogFragment() {
  interface OnDismissedListener {
    fun onMessageDialogDismissed(code: Int, transit: Bundle?)
  }

  // Models

  private var code = -1
  private var message: String? = null
  private var title: String? = null
  private var transit: Bundle? = null

  // Lifecycle

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    this.isCancelable = false

    this.arguments?.let {
      // getInt returns 0 for a missing key, but both factories write this key, so the stored code
      // is either the caller's value or -1.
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
        .setPositiveButton(R.string.ok) { _, _ ->
          val listener = parentFragment as? OnDismissedListener
              ?: activity as? OnDismissedListener

          listener?.onMessageDialogDismissed(this.code, this.transit)
        }

    this.title?.let {
      dialogBuilder.setTitle(it)
    }

    return dialogBuilder.create()
  }

  companion object {
    /**
     * A call like newInstance("text", "title") resolves here because the first argument is a
     * String, so the title is never taken for a code; the listener then gets -1.
     */
    fun newInstance(message: String, title: String? = null, transit: Bundle? = null): MessageDialogFragment {
      val fragment = MessageDialogFragment()

      val args = Bundle()

      args.putInt(CODE_TAG, -1)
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

    fun newInstance(code: Int, message: String, title: String? = null, transit: Bundle? = null): MessageDialogFragment {
      val fragment = MessageDialogFragment()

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

    private val CODE_TAG = createTag(MessageDialogFragment.Companion, "code")
    private val MESSAGE_TAG = createTag(MessageDialogFragment.Companion, "message")
    private val TITLE_TAG = createTag(MessageDialogFragment.Companion, "title")
    private val TRANSIT_TAG = createTag(MessageDialogFragment.Companion, "transit")
  }
}
