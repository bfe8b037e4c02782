/*
 * Progress dialog for renaming a file. The shared base class runs the rename and routes its
 * outcome. This subclass only adds a factory and supplies the file-specific view model, which
 * ViewModelProviders scopes to this fragment.
 */
package tv.dratenix.loilonote.material_box

import android.arch.lifecycle.ViewModelProviders
import tv.dratenix.loilonote.view_models.MaterialBoxRenameFileProgressDialogViewModel
import tv.dratenix.loilonote.view_models.MaterialBoxRenameItemProgressDialogViewModel

class MaterialBoxRenameFileProgressDialogFragment : MaterialBoxRenameItemProgressDialogFragment() {
  companion object {
    fun newInstance(newName: String, fileToken: String): MaterialBoxRenameFileProgressDialogFragment {
      val fragment = MaterialBoxRenameFileProgressDialogFragment()
      // Stores the name and token under the keys the base class reads them from.
      MaterialBoxRenameItemProgressDialogFragment.saveArguments(newName, fileToken, fragment)
      return fragment
    }
  }

  override fun getMaterialBoxRenameItemProgressDialogViewModel(): MaterialBoxRenameItemProgressDialogViewModel {
    return ViewModelProviders.of(this).get(MaterialBoxRenameFileProgressDialogViewModel::class.java)
  }
}
