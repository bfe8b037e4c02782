/*
 * A non-cancelable spinner dialog that creates a folder through its view model. In
 * onActivityCreated it starts observing the model's result and then asks the model to create the
 * folder, using the name and parent folder from its arguments. When a result arrives it is handled
 * later on the UI thread. A dialog that has not started is left open. Otherwise the dialog closes,
 * and a canceled result reports nothing. An exception is posted on the app bus. A value is treated
 * as a file transaction id, used to build the subfolder handed to the listener.
 */
package tv.dratenix.loilonote.material_box

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.MaterialBoxCreateNewFolderProgressDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class MaterialBoxCreateNewFolderProgressDialogFragment : AppCompatDialogFragment() {

	/**
	 * The view model is set in onActivityCreated and stays null before that.
	 */
	private var viewModel: MaterialBoxCreateNewFolderProgressDialogViewModel? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Back presses and outside touches cannot close the dialog, so only a delivered result
		// dismisses it.
		isCancelable = false
	}
	
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = SpinnerProgressDialog(requireContext())
		dialog.setMessage(requireContext().getString(R.string.processing))
		return dialog
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		viewModel = ViewModelProviders.of(this).get(MaterialBoxCreateNewFolderProgressDialogViewModel::class.java)
		viewModel?.result?.observe(this, Observer { r: Result<Long>? ->
			if (r == null) {
				return@Observer
			}
			// Posting defers dismiss out of the observer callback; a dialog no longer started is
			// left alone.
			postOnUi {
				if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
					return@postOnUi
				}
				dismiss()
				// A canceled operation still closes the dialog but produces no error and no
				// folder.
				if (r.cancelToken.isCanceled) {
					return@postOnUi
				}
				if (r.exception != null) {
					// Exceptions are not shown here; they are wrapped in an ExceptionEvent for
					// whoever listens on the app bus.
					drateNixApp?.busPost(ExceptionEvent(r.exception!!))
					return@postOnUi
				}
				// The result value becomes the transaction id of the new subfolder, which is built
				// from the stored parent and name. If either argument is missing, no listener is
				// called.
				val fileTransactionId = r.value.toLong()
				(arguments?.getString(NEW_FOLDER_NAME_TAG))
						?.let { newFolderName ->
							(arguments?.getParcelable<MaterialBoxFolder>(PARENT_FOLDER_TAG))
									?.let { MaterialBoxFolder.createSubFolder(it, newFolderName, fileTransactionId) }
									?.let { newFolder ->
										((parentFragment as? OnCreateNewFolderListener)
												?: (activity as? OnCreateNewFolderListener))
												?.onCreateNewFolderSucceeded(newFolder)
									}
						}
			}
		})
		// Either argument may be null when the bundle lacks it, and both are passed to the model
		// as they are.
		viewModel?.createNewFolder(
				arguments?.getString(NEW_FOLDER_NAME_TAG),
				arguments?.getParcelable(PARENT_FOLDER_TAG))
	}

	interface OnCreateNewFolderListener {
		fun onCreateNewFolderSucceeded(newFolder: MaterialBoxFolder)
	}

	companion object {
		private const val NEW_FOLDER_NAME_TAG = "folder_name"
		private const val PARENT_FOLDER_TAG = "folder"

		fun newInstance(newFolderName: String, parentFolder: MaterialBoxFolder): MaterialBoxCreateNewFolderProgressDialogFragment {
			val fragment = MaterialBoxCreateNewFolderProgressDialogFragment()
			fragment.arguments = Bundle().also {
				it.putString(NEW_FOLDER_NAME_TAG, newFolderName)
				it.putParcelable(PARENT_FOLDER_TAG, parentFolder)
			}
			return fragment
		}
	}
	
}
