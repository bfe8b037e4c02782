/*
 * Lets the user choose between quick and standard send-back when the app version on the students'
 * side is in question. The dialog can't be cancelled, so one of its two buttons must be pressed.
 * Each button calls the matching method on OnConfirmStudentsAppVersionListener, which is resolved
 * from the parent fragment first and the activity second.
 */
package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R

class ConfirmStudentsAppVersionDialogFragment : AppCompatDialogFragment() {
  interface OnConfirmStudentsAppVersionListener {
    fun onQuickSendBackSelected()
    fun onStandardSendBackSelected()
  }


  // ==================================================================================================
  // Instance Methods
  // ==================================================================================================

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Blocking back press and outside taps guarantees that exactly one of the two choices is
    // reported to a listener, if one exists.
    this.isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(requireContext(), this.theme)

    builder.setTitle(context?.getString(R.string.confirm_student_app_version_title))
    builder.setMessage(context?.getString(R.string.confirm_student_app_version_message))

    // The negative button maps to the standard send-back.
    builder.setNegativeButton(context?.getString(R.string.using_standard_send_back)) { _, _ ->
      val fragmentClickListener = this.parentFragment as? OnConfirmStudentsAppVersionListener
      if (fragmentClickListener != null) {
        fragmentClickListener.onStandardSendBackSelected()
      } else {
        val activityClickListener = this.activity as? OnConfirmStudentsAppVersionListener
        activityClickListener?.onStandardSendBackSelected()
      }
    }

    // The positive button maps to the quick send-back. The lookup order matches the negative
    // button, so one host handles both choices.
    builder.setPositiveButton(context?.getString(R.string.using_quick_send_back)) { _, _ ->
      val fragmentClickListener = this.parentFragment as? OnConfirmStudentsAppVersionListener
      if (fragmentClickListener != null) {
        fragmentClickListener.onQuickSendBackSelected()
      } else {
        val activityClickListener = this.activity as? OnConfirmStudentsAppVersionListener
        activityClickListener?.onQuickSendBackSelected()
      }
    }

    return builder.create()
  }
}
