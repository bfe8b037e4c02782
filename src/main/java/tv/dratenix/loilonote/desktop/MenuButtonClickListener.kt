/*
 * Opens the main menu when the menu button is clicked, by adding a side menu and a scrim as child
 * fragments of the desktop frame with the open transition.
 */
package tv.dratenix.loilonote.desktop

import android.support.v4.app.FragmentTransaction
import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.ScrimFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.main_menu.MainMenuFragment
import tv.dratenix.loilonote.util.ClickBacklash

internal class MenuButtonClickListener(private val fragment: DesktopFrameFragment) : View.OnClickListener {
  override fun onClick(v: View) {
    // ClickBacklash.accept() is only called once the fragment is resumed, so clicks on a paused
    // fragment do not reach it.
    fragment.takeIf { it.isResumed }?.takeIf { ClickBacklash.accept() }?.let {
      fragment.handleException {
        // Both fragments are added in one transaction, so the menu and its scrim are committed
        // together.
        fragment.childFragmentManager.beginTransaction()
            .add(R.id.desktop_frame_side_menu_host, MainMenuFragment())
            .add(R.id.desktop_frame_scrim_host, ScrimFragment())
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commit()
      }
    }
  }
}
