package tv.dratenix.loilonote.material_box

import android.arch.lifecycle.Lifecycle
import tv.dratenix.loilonote.model.MaterialBoxItem

abstract class MaterialBoxRenameItemDialogFragment : QueryNameDialogFragment(), MaterialBoxRenameItemProgressDialogFragment.OnRenameItemListener {
  override fun onRenameItemSucceeded(newName: String) {
    // A call arriving while stopped is dropped, so neither dismissal nor the success callback
    // happens then.
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    // Dismissal comes before notifying, so the listener sees the rename after this dialog closes.
    dismiss()
    onRenameSucceeded(newName)
  }

  override fun onCancelButtonClicked() {}

  override val message: String? get() {
    return null
  }

  protected abstract fun onRenameSucceeded(newName: String)

  interface OnRenameItemListener {
    fun onItemRenamed(newName: String, target: MaterialBoxItem)
  }
}
