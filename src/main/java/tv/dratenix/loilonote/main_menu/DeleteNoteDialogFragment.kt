/*
 * Shows a spinner dialog that the user cannot cancel while a view model deletes the note with a
 * given local ID, then tells the host which ID was deleted. newInstance stores the ID in the
 * arguments. onActivityCreated subscribes to the fragment-scoped view model's result before
 * starting deleteNote with that ID. Each result is deferred with postOnUi and ignored unless the
 * fragment is started and the result is not canceled. It is then either posted to the app bus as
 * an ExceptionEvent or passed to an OnDeleteNoteListener on the parent fragment or activity.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.DeleteNoteDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class DeleteNoteDialogFragment : AppCompatDialogFragment() {
    companion object {
        private val LOCAL_NOTE_ID_TAG = createTag(this, "local_note_id")

        fun newInstance(localNoteId: Long) = DeleteNoteDialogFragment().apply {
            arguments = Bundle().apply {
                putLong(LOCAL_NOTE_ID_TAG, localNoteId)
            }
        }
    }

    /**
     * Receives the ID taken from the result value, not the one read from the arguments.
     */
    interface OnDeleteNoteListener {
        fun onDeleteNote(localNoteId: Long)
    }

    private var viewModel: DeleteNoteDialogViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stops back presses and outside taps from closing the spinner before the deletion
        // finishes.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return SpinnerProgressDialog(requireContext()).apply {
            setMessage(getString(R.string.deleting_note))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val viewModelProvider = ViewModelProviders.of(this)
        viewModel = viewModelProvider.get(DeleteNoteDialogViewModel::class.java)

        viewModel?.result?.observe(this, Observer { result ->
            if (result == null) return@Observer

            postOnUi {
                // Results reaching a fragment that is not started are ignored.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi

                // A canceled result returns without dismissing or notifying anything.
                if (result.cancelToken.isCanceled) return@postOnUi

                result.exception?.let { exception ->
                    dismiss()

                    // Failures reach the user through the app-wide bus instead of a listener, so
                    // no OnDeleteNoteListener call is made.
                    getDrateNixApp()?.busPost(ExceptionEvent(exception))

                    return@postOnUi
                }

                val localNoteId = result.value

                dismiss()

                // passes local note ID deleted to Activity or Fragment receiving the result.
                (parentFragment as? OnDeleteNoteListener
                        ?: activity as? OnDeleteNoteListener)
                    ?.onDeleteNote(localNoteId)
            }
        })

        // Bundle.getLong returns 0 for a missing key, so the value is null only when the arguments
        // bundle itself is null.
        viewModel?.deleteNote(arguments?.getLong(LOCAL_NOTE_ID_TAG))
    }
}
