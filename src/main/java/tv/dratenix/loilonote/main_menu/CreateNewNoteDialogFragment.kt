/*
 * Shows a spinner dialog that the user cannot close while a note with a given title is created in
 * a course, and passes the outcome on. newInstance stores the course id and title as arguments.
 * onActivityCreated observes the view model's result and then starts creation with those
 * arguments. On the UI thread, each result that arrives while the fragment is started first closes
 * the dialog. It then goes either to the app's event bus as an ExceptionEvent or to the parent
 * fragment or activity that implements OnSucceededListener.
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
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.CreateNewNoteDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class CreateNewNoteDialogFragment : AppCompatDialogFragment() {
    companion object {
        private val COURSE_ID_TAG = createTag("course_id")
        private val TITLE_TAG = createTag("title")

        fun newInstance(courseId: Long, title: String): CreateNewNoteDialogFragment {
            val fragment = CreateNewNoteDialogFragment()
            // No class loader is set because only a primitive long and a String are stored.
            val args = Bundle()
            args.putLong(COURSE_ID_TAG, courseId)
            args.putString(TITLE_TAG, title)
            fragment.arguments = args
            return fragment
        }
    }

    private var viewModel: CreateNewNoteDialogViewModel? = null

    interface OnSucceededListener {
        fun onCreateNewNoteSucceeded(note: NoteTag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With cancel disabled, only the result handler can close the spinner.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = SpinnerProgressDialog(context)
        dialog.setMessage(context.getString(R.string.creating))
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val viewModel = ViewModelProviders.of(this).get(CreateNewNoteDialogViewModel::class.java)
        this.viewModel = viewModel

        // The observer lives as long as this fragment's lifecycle; null values are skipped.
        viewModel.result?.observe(this, Observer { result ->
            if (result == null) return@Observer
            postOnUi {
                // A result that arrives once the fragment has stopped is skipped.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi

                // Dismissal comes before the cancel check, so a canceled result still closes the
                // spinner but reaches neither the bus nor a listener.
                dismiss()
                if (result.cancelToken.isCanceled) return@postOnUi

                if (result.exception != null) {
                    // Nothing is posted when getDrateNixApp returns null.
                    getDrateNixApp()?.busPost(ExceptionEvent(result.exception))
                }
                else {
                    val note = result.value
                    // The parent fragment wins over the activity; with neither implementing the
                    // interface, the note is not reported.
                    val listener = parentFragment as? OnSucceededListener
                            ?: activity as? OnSucceededListener
                    listener?.onCreateNewNoteSucceeded(note)
                }
            }
        })

        // 引数を取り出す
        val courseId = arguments?.getLong(COURSE_ID_TAG)
        // getLong yields 0 for a missing key, so courseId is null only when there are no arguments
        // at all.
        val title = arguments?.getString(TITLE_TAG)
        viewModel.createNote(courseId, title)
    }
}
