/*
 * Shows a spinner dialog that cannot be cancelled while a view model resolves a note edit
 * conflict, then closes and passes the result on. onActivityCreated gets the view model, observes
 * its result and starts the resolution. Each non-null result is stored in pendingResult.
 * deliverPendingResult then runs from a posted UI task and again from onResume, so the dialog is
 * dismissed only while the fragment is resumed. The receiver is the parent fragment if it
 * implements OnCompletedListener, otherwise the activity.
 */
package tv.dratenix.loilonote.session

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.HandleNoteEditConflictDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class HandleNoteEditConflictDialogFragment : AppCompatDialogFragment() {

    interface OnCompletedListener {
        fun onHandleNoteEditConflictCompleted(result: Result<String>)
    }

    companion object {
        fun newInstance(): HandleNoteEditConflictDialogFragment {
            return HandleNoteEditConflictDialogFragment()
        }
    }

    private var viewModel: HandleNoteEditConflictDialogViewModel? = null

    private var pendingResult: Result<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside touches cannot close the dialog, so it stays up until a result
        // is delivered.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val dialog = SpinnerProgressDialog(ctx)
        dialog.setMessage(ctx.getString(R.string.resolving_note_conflict))
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val viewModel = ViewModelProviders.of(this)
                .get(HandleNoteEditConflictDialogViewModel::class.java)
        this.viewModel = viewModel

        viewModel.result?.observe(this, Observer { result ->
            if (result == null) return@Observer

            // Deferred to the UI loop so dismiss() is not called from inside the LiveData
            // dispatch; held until resumed to avoid dismissing after state is saved.
            pendingResult = result
            postOnUi {
                deliverPendingResult()
            }
        })

        // Resolution starts only after the observer is attached, so the result reaches
        // pendingResult.
        viewModel.resolveNoteEditConflict()
    }

    override fun onResume() {
        super.onResume()
        deliverPendingResult()
    }

    private fun deliverPendingResult() {
        // A result that arrives while paused stays pending until onResume calls this again.
        if (!isResumed) return
        val result = pendingResult ?: return
        // Cleared before dismissing, so the posted task and onResume cannot both deliver the same
        // result.
        pendingResult = null

        dismiss()

        // If neither the parent fragment nor the activity implements the listener, the dialog is
        // still dismissed and the result is dropped.
        val listener = parentFragment as? OnCompletedListener
                ?: activity as? OnCompletedListener ?: return

        listener.onHandleNoteEditConflictCompleted(result)
    }

}
