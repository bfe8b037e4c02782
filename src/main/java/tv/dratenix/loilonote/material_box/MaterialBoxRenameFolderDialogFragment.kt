/*
 * Asks the user for a new name for one material-box folder, with the folder's display name as the
 * starting text. OK opens a rename progress dialog as a child fragment. Once the base class
 * reports success, the new name and the folder go to the parent fragment or the activity,
 * whichever implements OnRenameItemListener.
 */
package tv.dratenix.loilonote.material_box

import android.os.Bundle
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.MaterialBoxFolder

class MaterialBoxRenameFolderDialogFragment : MaterialBoxRenameItemDialogFragment() {
  companion object {
    private val FOLDER_TAG = "folder"

    fun newInstance(item: MaterialBoxFolder): MaterialBoxRenameFolderDialogFragment {
      val fragment = MaterialBoxRenameFolderDialogFragment()

      val arguments = Bundle()
      arguments.putParcelable(FOLDER_TAG, item)

      fragment.arguments = arguments

      return fragment
    }
  }

  override val title: String? get() {
    return context?.getString(R.string.input_rename_folder_title)
  }

  override val initialText: String get() {
    // Falls back to empty text when the arguments or the stored folder are missing.
    return (arguments?.getParcelable<MaterialBoxFolder>(FOLDER_TAG))?.displayName ?: ""
  }

  override fun onOkButtonClicked(name: String) {
    // Without a stored folder nothing is shown; the folder's token is passed as it is, whereas
    // files pass their id as a string.
    arguments?.getParcelable<MaterialBoxFolder>(FOLDER_TAG)?.also { folder ->
      MaterialBoxRenameFolderProgressDialogFragment.newInstance(name, folder.token).show(childFragmentManager, null)
    }
  }

  override fun onRenameSucceeded(newName: String) {
    // The parent fragment is tried before the activity; if neither implements the listener, the
    // success is dropped.
    arguments?.getParcelable<MaterialBoxFolder>(FOLDER_TAG)?.also { folder ->
      (parentFragment as? MaterialBoxRenameItemDialogFragment.OnRenameItemListener
        ?: activity as? MaterialBoxRenameItemDialogFragment.OnRenameItemListener
      )?.onItemRenamed(newName, folder)
    }
  }
}
