/*
 * Base for progress-dialog view models that edit one material-box item as a single task with a
 * Unit result.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.material_box.MaterialBoxViewItem
import tv.dratenix.loilonote.model.MaterialBoxFolder

abstract class MaterialBoxEditProgressDialogViewModel(application: Application) : SingleTaskViewModel<Unit, Unit>(application) {
  abstract fun editMaterialBoxItem(source: MaterialBoxViewItem?, destination: MaterialBoxFolder?)
}
