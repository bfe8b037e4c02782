/*
 * Shows a non-cancelable processing spinner while RenameNoteDialogViewModel renames a local note,
 * then reports the outcome. newInstance stores the note id and new title in the arguments.
 * onActivityCreated gets the view model, observes its result, and only then starts renameNote with
 * those arguments. A non-null result is handled through postOnUi and always dismisses the dialog
 * when the fragment is started. It then either posts an ExceptionEvent to the app bus or hands the
 * new NoteTag to the parent fragment or activity listener.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.RenameNoteDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class RenameNoteDialogFragment : AppCompatDialogFragment() {
    companion object {
        private val LOCAL_NOTE_ID_TAG = createTag("local_note_id")
        private val NEW_NOTE_TITLE_TAG = createTag("new_note_title")

        fun newInstance(localNoteId: Long, newTitle: String): RenameNoteDialogFragment {
            return RenameNoteDialogFragment().also { fragment ->
                val arguments = Bundle().also {
                    it.putLong(LOCAL_NOTE_ID_TAG, localNoteId)
                    it.putString(NEW_NOTE_TITLE_TAG, newTitle)
                }
                fragment.arguments = arguments
            }
        }
    }

    interface OnRenameNoteListener {
        fun onNoteRenamed(tag: NoteTag)
    }

    /**
     * Set only in onActivityCreated, which runs after onCreateDialog, so it is null until then.
     */
    private var viewModel: RenameNoteDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    /**
     * The dialog has no buttons, and with isCancelable false the user cannot close it; only the
     * result handling dismisses it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val spinnerProgressDialog = SpinnerProgressDialog(requireContext())
        spinnerProgressDialog.setMessage(requireContext().getString(R.string.processing))
        return spinnerProgressDialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment, so the rename request and its result live in
        // it.
        viewModel = ViewModelProviders.of(this).get(RenameNoteDialogViewModel::class.java)

        // The observer is registered before renameNote is called, so the result is observed for
        // this request; if result is null, no observer is set and nothing dismisses the dialog.
        viewModel?.also { viewModel ->
            viewModel.result?.observe(this, android.arch.lifecycle.Observer { result ->
                result ?: return@Observer

                postOnUi {
                    // Results are dropped when the fragment is not started or the operation was
                    // canceled, so nothing is delivered then; a canceled operation only dismisses.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && result.cancelToken.isCanceled) {
                        dismiss()
                    } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        // An exception wins over a value: the error goes to the app bus instead of
                        // the rename listener.
                        val exception = result.exception
                        when {
                            exception != null -> {
                                dismiss()
                                // If getDrateNixApp returns null, the error is not posted anywhere
                                // after dismissing.
                                getDrateNixApp(this)?.busPost(ExceptionEvent(exception))
                            }
                            else -> {
                                dismiss()
                                // Listener lookup prefers the parent fragment and falls back to
                                // the activity; with neither, the new tag is not delivered.
                                val newNoteTag = result.value
                                (parentFragment as? OnRenameNoteListener ?: activity as? OnRenameNoteListener)?.onNoteRenamed(newNoteTag)
                            }
                        }
                    }
                }
            })
        }

        // Both values are nullable because arguments may be null; renameNote receives them as they
        // are.
        val localNoteId = arguments?.getLong(LOCAL_NOTE_ID_TAG)
        val newTitle = arguments?.getString(NEW_NOTE_TITLE_TAG)
        viewModel?.renameNote(localNoteId, newTitle)
    }

}
