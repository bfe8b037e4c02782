package tv.dratenix.loilonote

import tv.dratenix.loilonote.main_menu.TunnelLockDialogFragment

/**
 * Click handling run by [TunnelLockButtonClickListener] inside its exception
 * handler
 */
internal class TunnelLockClickAction(
  private val listener: TunnelLockButtonClickListener
):
  (() -> Unit)
{
  override fun invoke() {
    showTunnelLockDialog()
  }

  /**
   * Show the dialog that switches the tunnel lock to the opposite of the
   * button's current state
   */
  private fun showTunnelLockDialog() {
    // With no tunnel lock button, nothing is shown; the dialog gets the inverse of the current
    // checked state.
    listener.activity.tunnelLockButton?.let {
      // A null tag means the dialog cannot later be found by tag.
      TunnelLockDialogFragment
        .newInstance(!it.isChecked)
        .show(listener.activity.supportFragmentManager, null)
    }
  }
}
