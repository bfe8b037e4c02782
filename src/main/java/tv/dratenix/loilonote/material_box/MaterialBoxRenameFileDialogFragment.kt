/*
 * Asks the user for a new name for one material-box file, with the file's display name as the
 * starting text. OK opens a rename progress dialog as a child fragment. Once the base class
 * reports success, the new name and the file go to the parent fragment or the activity, whichever
 * implements OnRenameItemListener.
 */
package tv.dratenix.loilonote.material_box

import android.os.Bundle
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.MaterialBoxFile

class MaterialBoxRenameFileDialogFragment : MaterialBoxRenameItemDialogFragment() {
  companion object {
    private val FILE_TAG = "file"

    fun newInstance(item: MaterialBoxFile): MaterialBoxRenameFileDialogFragment {
      val fragment = MaterialBoxRenameFileDialogFragment()

      val arguments = Bundle()
      arguments.putParcelable(FILE_TAG, item)

      fragment.arguments = arguments

      return fragment
    }
  }

  override val title: String? get() {
    return context?.getString(R.string.input_rename_file_title)
  }

  override val initialText: String get() {
    // Falls back to empty text when the arguments or the stored file are missing.
    return (arguments?.getParcelable<MaterialBoxFile>(FILE_TAG))?.displayName ?: ""
  }

  override fun onOkButtonClicked(name: String) {
    // Without a stored file nothing is shown; the file id is turned into a string because the
    // progress dialog takes a string token.
    arguments?.getParcelable<MaterialBoxFile>(FILE_TAG)?.also { file ->
      MaterialBoxRenameFileProgressDialogFragment.newInstance(name, file.id.toString()).show(childFragmentManager, null)
    }
  }

  override fun onRenameSucceeded(newName: String) {
    // The parent fragment is tried before the activity; if neither implements the listener, the
    // success is dropped.
    arguments?.getParcelable<MaterialBoxFile>(FILE_TAG)?.also { file ->
      (parentFragment as? MaterialBoxRenameItemDialogFragment.OnRenameItemListener
        ?: activity as? MaterialBoxRenameItemDialogFragment.OnRenameItemListener
      )?.onItemRenamed(newName, file)
    }
  }
}
