/*
 * Progress dialog for renaming a folder. The shared base class runs the rename and routes its
 * outcome. This subclass only adds a factory and supplies the folder-specific view model, which
 * ViewModelProviders scopes to this fragment.
 */
package tv.dratenix.loilonote.material_box

import android.arch.lifecycle.ViewModelProviders
import tv.dratenix.loilonote.view_models.MaterialBoxRenameFolderProgressDialogViewModel
import tv.dratenix.loilonote.view_models.MaterialBoxRenameItemProgressDialogViewModel

class MaterialBoxRenameFolderProgressDialogFragment : MaterialBoxRenameItemProgressDialogFragment() {
  companion object {
    fun newInstance(newName: String, folderToken: String): MaterialBoxRenameFolderProgressDialogFragment {
      val fragment = MaterialBoxRenameFolderProgressDialogFragment()
      // Stores the name and token under the keys the base class reads them from.
      MaterialBoxRenameItemProgressDialogFragment.saveArguments(newName, folderToken, fragment)
      return fragment
    }
  }

  override fun getMaterialBoxRenameItemProgressDialogViewModel(): MaterialBoxRenameItemProgressDialogViewModel {
    return ViewModelProviders.of(this).get(MaterialBoxRenameFolderProgressDialogViewModel::class.java)
  }
}
