/*
 * Asks the user to confirm deleting a note, showing its title. OK opens DeleteNoteDialogFragment
 * for the note's id. Cancel, or a tap outside the dialog, does nothing more.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment

import tv.dratenix.loilonote.R

class ConfirmDeleteNoteDialogFragment : AppCompatDialogFragment() {

    companion object {
        const val TAG_LOCAL_NOTE_ID = "local_note_id"
        const val TAG_LOCAL_NOTE_TITLE = "local_note_title"

        /**
         * The id and title travel in the arguments, so they are still available after the fragment
         * is recreated.
         */
        fun newInstance(localNoteId: Long, localNoteTitle: String): ConfirmDeleteNoteDialogFragment {
            return ConfirmDeleteNoteDialogFragment().apply {
                arguments = Bundle().apply {
                    putLong(TAG_LOCAL_NOTE_ID, localNoteId)
                    putString(TAG_LOCAL_NOTE_TITLE, localNoteTitle)
                }
            }
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireNotNull throws if the fragment was built without arguments. getLong gives 0 when
        // the id key is absent.
        val localNoteId = requireNotNull(this.arguments).getLong(TAG_LOCAL_NOTE_ID)
        val localNoteTitle = requireNotNull(this.arguments).getString(TAG_LOCAL_NOTE_TITLE)
        val builder = AlertDialog.Builder(requireContext(), theme)
        builder.setTitle(context?.getString(R.string.confirm_delete, localNoteTitle))
        builder.setNegativeButton(getString(R.string.cancel), null)
        builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
            val dialog = DeleteNoteDialogFragment.newInstance(localNoteId)
            // The delete dialog goes on this dialog's own fragmentManager, not its child manager,
            // because this dialog closes right after the button is pressed.
            dialog.show(fragmentManager, null)
        }
        // This setting affects only the built dialog; whether the back key dismisses the fragment
        // is controlled by the fragment's isCancelable.
        builder.setCancelable(false)
        return builder.create()
    }
}
