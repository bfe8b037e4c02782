/*
 * Asks for a new folder's name. It lets a parent fragment or the activity rewrite the entered
 * name, then rejects empty, too long or unusable names. For a valid name it starts a creation
 * progress dialog as a child fragment. Because that progress dialog lives in childFragmentManager,
 * its parent fragment is this dialog, so its success callback lands here. This dialog then closes
 * itself and passes the new folder up the same listener chain.
 */
package tv.dratenix.loilonote.material_box

import android.arch.lifecycle.Lifecycle
import android.os.Bundle
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.util.RemoteFileNameUtils

class MaterialBoxCreateNewFolderDialogFragment : QueryNameDialogFragment(), MaterialBoxCreateNewFolderProgressDialogFragment.OnCreateNewFolderListener {

	override val message: String? get() {
		return null
	}

	override val initialText: String get() {
		// Falls back to the default folder name string when no initial text was stored.
		return arguments?.getString(INITIAL_TEXT_TAG) ?: getString(R.string.default_folder_name)
	}

	override val title: String get() {
		return getString(R.string.input_new_folder_title)
	}

	override fun onOkButtonClicked(name: String) {
		// The name is wrapped in a StringBuilder so a listener can edit it in place. apply returns
		// the receiver, so when the parent fragment is a listener the activity is never called.
		val editString = StringBuilder(name)

		(parentFragment as? OnCreateNewFolderListener)
				?.apply { onFolderNamed(editString) }
				?: (activity as? OnCreateNewFolderListener)
				?.apply { onFolderNamed(editString) }

		val newFolderName = editString.toString()

		// A name is rejected when any of three checks fails. For example, an empty string fails at
		// once, and a name one character over MAX_FILE_NAME_LENGTH fails the second check. A
		// rejected name returns without starting creation.
		if (newFolderName.isEmpty()
				|| newFolderName.length > RemoteFileNameUtils.MAX_FILE_NAME_LENGTH
				|| !RemoteFileNameUtils.canUseFileName(newFolderName)) {
			// TODO: 欠陥のあるフォルダ名である旨のエラーを表示
			return
		}

		// Without a parent folder in the arguments, no progress dialog is shown.
		arguments?.getParcelable<MaterialBoxFolder>(FOLDER_TAG)
				?.let {
					MaterialBoxCreateNewFolderProgressDialogFragment.newInstance(newFolderName, it).show(childFragmentManager, null)
				}

	}

	override fun onCancelButtonClicked() {

	}

	/**
	 * Ignored unless started, since dismissing a stopped dialog can fail after state is saved.
	 */
	override fun onCreateNewFolderSucceeded(newFolder: MaterialBoxFolder) {
		if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
			return
		}
		// The dialog is dismissed before the listener is notified of the new folder.
		dismiss()
		(parentFragment as? OnCreateNewFolderListener)
				?.apply { onNewFolderCreated(newFolder) }
				?: (activity as? OnCreateNewFolderListener)
				?.apply { onNewFolderCreated(newFolder) }
	}

	interface OnCreateNewFolderListener {
		fun onFolderNamed(folderName: StringBuilder)
		fun onNewFolderCreated(newFolder: MaterialBoxFolder)
	}

	companion object {
		private val FOLDER_TAG = createTag(this, "folderTag")
		private val INITIAL_TEXT_TAG = createTag(this, "initial_text")

		/**
		 * The parameter named tag is the parent folder the new folder is created under.
		 */
		fun newInstance(tag: MaterialBoxFolder, initialText: String): MaterialBoxCreateNewFolderDialogFragment {
			val fragment = MaterialBoxCreateNewFolderDialogFragment()
			fragment.arguments = Bundle(MaterialBoxFolder::class.java.classLoader).also {
				it.putParcelable(FOLDER_TAG, tag)
				it.putString(INITIAL_TEXT_TAG, initialText)
			}
			return fragment
		}
	}

}
