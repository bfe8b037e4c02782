package tv.dratenix.loilonote

import tv.dratenix.loilonote.main_menu.ScreenLockDialogFragment

/**
 * Click handling run by [ScreenLockButtonClickListener] inside its exception
 * handler
 */
internal class ScreenLockClickAction(
  private val listener: ScreenLockButtonClickListener
):
  (() -> Unit)
{
  override fun invoke() {
    showScreenLockDialog()
  }

  /**
   * Show the dialog that switches the screen lock to the opposite of the
   * button's current state
   */
  private fun showScreenLockDialog() {
    // With no screen lock button, nothing is shown; the dialog gets the inverse of the current
    // checked state.
    listener.activity.screenLockButton?.let {
      // A null tag means the dialog cannot later be found by tag.
      ScreenLockDialogFragment
        .newInstance(!it.isChecked)
        .show(listener.activity.supportFragmentManager, null)
    }
  }
}
