/*
 * Shows a confirmation before several items are sent back together. newInstance stores the item
 * count in the fragment arguments, and onCreateDialog reads it back to choose a singular or plural
 * message. Confirming passes the same count to an OnClickListener, which is looked up first on the
 * parent fragment and then on the activity. The dialog can't be dismissed by back press or outside
 * taps, so the user must press one of its two buttons.
 */
package tv.dratenix.loilonote.submission

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag

class ConfirmCollectiveSendBackDialogFragment : AppCompatDialogFragment() {
  interface OnClickListener {
    /**
     * targetCount is the value given to newInstance, read back from the arguments.
     */
    fun onCollectiveSendBackConfirmed(targetCount: Int)
  }


  // ==================================================================================================
  // Companion Objects
  // ==================================================================================================

  companion object {
    // --------------------------------------------------------------------------------------------------
    // Tags

    private val TAG_TARGET_COUNT = createTag(this, "document_clips_array")



    // --------------------------------------------------------------------------------------------------
    // Dialog creation

    fun newInstance(targetCount: Int): ConfirmCollectiveSendBackDialogFragment {
      return ConfirmCollectiveSendBackDialogFragment().also { fragment ->
        fragment.arguments = Bundle().also { arguments ->
          arguments.putInt(TAG_TARGET_COUNT, targetCount)
        }
      }
    }
  }



  // ==================================================================================================
  // Instance Methods
  // ==================================================================================================

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // With cancel disabled, back press and outside taps leave the dialog open.
    this.isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(requireContext(), this.theme)

    builder.setTitle(context?.getString(R.string.confirm_collective_send_back_title))

    // Throws IllegalArgumentException if the fragment was built without arguments, for example
    // through its constructor instead of newInstance.
    val arguments = requireNotNull(arguments)

    // getInt yields 0 when the key is absent.
    val targetCount = arguments.getInt(TAG_TARGET_COUNT)
    // For example, targetCount 3 picks the multiple message with 3 formatted in, while 1 or 0
    // picks the singular one.
    builder.setMessage(context?.getString(
      if (1 < targetCount) R.string.confirm_collective_send_back_multiple_message else R.string.confirm_collective_send_back_message,
      targetCount
    ))

    // Cancel only closes the dialog, and no listener hears about it.
    builder.setNegativeButton(R.string.cancel) { _, _ ->
      // noop
    }

    // If neither the parent fragment nor the activity implements OnClickListener, confirming just
    // closes the dialog.
    builder.setPositiveButton(R.string.send_back) { _, _ ->
      val dialogClickListener = this.parentFragment as? OnClickListener ?: this.activity as? OnClickListener
      dialogClickListener?.onCollectiveSendBackConfirmed(
        targetCount
      )
    }

    return builder.create()
  }
}
