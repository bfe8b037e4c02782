/*
 * Shows a "preparing" spinner that a back press cannot dismiss while a view model makes sure a
 * local note's file exists, then hands the resulting NoteTag to a listener. onActivityCreated
 * starts observing the view model's result and then requests ensureNoteFile with the id from the
 * arguments. A result is handled on a later UI pass. It is ignored if the fragment has stopped or
 * the result's cancel token is set. Otherwise the dialog closes, and either the error goes to the
 * app bus or the tag is delivered.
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
import tv.dratenix.loilonote.view_models.EnsureNoteFileDialogViewModel
import tv.dratenix.promise.kotlin.postOnUi

class EnsureNoteFileDialogFragment : AppCompatDialogFragment() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		isCancelable = false
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		return requireContext().let { context ->
			SpinnerProgressDialog(context).apply {
				setMessage(context.getString(R.string.preparing))
				// The click handler is empty. Whatever happens when Cancel is pressed comes from
				// how SpinnerProgressDialog handles its buttons, not from this code.
				setButton(Dialog.BUTTON_NEGATIVE, context.getString(R.string.cancel)) { _, _ -> }
			}
		}
	}

	private var viewModel: EnsureNoteFileDialogViewModel? = null
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		viewModel = ViewModelProviders
			.of(this)
			.get(EnsureNoteFileDialogViewModel::class.java)

		viewModel?.result?.observe(this, Observer { result ->
			if (result == null) return@Observer

			postOnUi {
				if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
				if (result.cancelToken.isCanceled) return@postOnUi

				// A failure closes the dialog and sends the exception to the app bus. If the app
				// lookup returns null, the error is dropped.
				if (result.exception !== null) {
					dismiss()
					getDrateNixApp()?.busPost(ExceptionEvent(result.exception))
				} else {
					val noteTag = result.value

					dismiss()

					(parentFragment as? OnEnsureNoteFileListener ?: activity as? OnEnsureNoteFileListener)
						?.onEnsureNoteFileCompleted(noteTag)
				}
			}
		})

		// This is null when there are no arguments, and 0 when the key is absent because getLong
		// defaults to 0.
		val localNoteId = arguments
			?.getLong(LOCAL_NOTE_ID_TAG)

		viewModel?.ensureNoteFile(localNoteId)
	}

	interface OnEnsureNoteFileListener {
		fun onEnsureNoteFileCompleted(tag: NoteTag)
	}

	companion object {
		private val LOCAL_NOTE_ID_TAG = createTag("local_note_id")

		/**
		 * The id is saved in the arguments so onActivityCreated can read it when it starts the
		 * request.
		 */
		fun newInstance(localNoteId: Long) = EnsureNoteFileDialogFragment()
			.apply {
				arguments = Bundle().apply {
					putLong(LOCAL_NOTE_ID_TAG, localNoteId)
				}
			}
	}
}
