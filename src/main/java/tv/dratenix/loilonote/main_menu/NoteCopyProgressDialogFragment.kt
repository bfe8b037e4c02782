/*
 * Shows a spinner dialog that the user cannot cancel while a NoteCopyProgressDialogViewModel
 * copies the note named in the fragment arguments. Those arguments are set by newInstance.
 * onActivityCreated gets the view model, observes its result and then starts copyNote. When a
 * result arrives, the dialog dismisses itself. It then reports a failure as an ExceptionEvent on
 * the app bus, or a success to an OnCopyNoteListener, and finally calls onCopyNoteFinished. The
 * listener is the parent fragment if it implements the interface, otherwise the activity.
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
import tv.dratenix.loilonote.model.NoteCopyFailedException
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.NoteCopyProgressDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.support.LoiLog

class NoteCopyProgressDialogFragment: AppCompatDialogFragment() {
    /**
     * onCopyNoteSucceeded fires only for a successful, uncancelled result when a destination id is
     * known. onCopyNoteFinished fires after every handled result, including failures and
     * cancellations.
     */
    interface OnCopyNoteListener {
        fun onCopyNoteSucceeded(destinationCourseId: Long)
        fun onCopyNoteFinished()
    }

    companion object {
        private val SOURCE_NOTE_TAG = createTag("source_note")
        private val DESTINATION_COURSE_TAG = createTag("destination_course")
        private val SUFFIX_TAG = createTag("suffix")

        fun newInstance(sourceNote: NoteTag, destinationCourseId: Long, suffix: String) = NoteCopyProgressDialogFragment().apply {
            this.arguments = Bundle().apply {
                this.putParcelable(SOURCE_NOTE_TAG, sourceNote)
                this.putLong(DESTINATION_COURSE_TAG, destinationCourseId)
                this.putString(SUFFIX_TAG, suffix)
            }
        }
    }

    private var viewModel: NoteCopyProgressDialogViewModel? = null
    /**
     * Bundle.getLong returns 0 when the key is absent. So this is null only when the fragment has
     * no arguments at all.
     */
    internal var destinationCourseId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside touches do not close the dialog; only result handling dismisses
        // it.
        this.isCancelable = false

        this.destinationCourseId = this.arguments?.getLong(DESTINATION_COURSE_TAG)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = this.requireContext()

        return SpinnerProgressDialog(ctx).apply {
            this.setMessage(ctx.getString(R.string.processing))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to this fragment, so a recreated fragment reaches the same
        // instance.
        viewModel = ViewModelProviders.of(this).get(NoteCopyProgressDialogViewModel::class.java)

        viewModel?.result?.observe(this, Observer { result ->
            if (result == null) return@Observer

            // Handling is posted to the UI thread and skipped when the fragment is not started, so
            // dismiss and the listener calls run only on a started fragment. A skipped result
            // gives no callbacks at all.
            postOnUi {
                if (!this@NoteCopyProgressDialogFragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi

                // Dismissal happens before either listener callback.
                dismiss()

                // A cancelled result skips both the error event and the success callback, but
                // still reaches onCopyNoteFinished.
                if (!result.cancelToken.isCanceled) {
                    if (result.exception != null) {
                        val exception = result.exception

                        LoiLog.e("Failed to copy note : $exception [message:${exception.message}]")

                        getDrateNixApp(this)?.let {
                            // The message falls back to an empty string when the fragment has no
                            // context.
                            it.busPost(ExceptionEvent(NoteCopyFailedException(this.context?.getString(R.string.failed_to_copy) ?: "")))
                        }
                    } else {
                        // A local copy of the mutable property lets the compiler smart-cast it to
                        // non-null.
                        val destinationCourseId = destinationCourseId

                        if (destinationCourseId != null) {
                            ((parentFragment as? OnCopyNoteListener) ?: (activity as? OnCopyNoteListener))?.onCopyNoteSucceeded(destinationCourseId)
                        }
                    }
                }

                ((parentFragment as? OnCopyNoteListener) ?: (activity as? OnCopyNoteListener))?.onCopyNoteFinished()
            }
        })

        // A missing source note or suffix throws IllegalArgumentException, so the fragment must be
        // built through newInstance.
        val sourceNote = this.arguments?.getParcelable<NoteTag>(SOURCE_NOTE_TAG) ?: throw IllegalArgumentException()

        // Arguments exist once this line is reached, so the value is the stored id, or 0 if the
        // key is absent.
        val destinationCourseId = this.arguments?.getLong(DESTINATION_COURSE_TAG)
        val suffix = this.arguments?.getString(SUFFIX_TAG) ?: throw IllegalArgumentException()

        // The copy starts only after the observer above is registered.
        viewModel?.copyNote(sourceNote, destinationCourseId, suffix)
    }
}
