/*
 * Shows a lock screen whose unlock button opens an unlock dialog as a child fragment. The dialog
 * reports back through onRequestUnlockScreenSucceeded, which either passes the unlock on or shows
 * a message. System bars are hidden on every start.
 */
package tv.dratenix.loilonote.desktop

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.dialog.MessageDialogFragment
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.util.ClickBacklash

class ScreenLockFragment : Fragment(), RequestUnlockScreenDialogFragment.OnSucceededListener {

  interface OnInteractionListener {

    fun onScreenLockUnlockRequested()
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    val contentView = inflater.inflate(R.layout.fragment_screen_lock, container, false)

    val unlockButton = contentView.findViewById(R.id.unlock_button) as Button?
    unlockButton?.setOnClickListener {
      // The dialog is only shown while the fragment is resumed and when ClickBacklash.accept()
      // returns true.
      if (isResumed && ClickBacklash.accept()) {
        RequestUnlockScreenDialogFragment().show(childFragmentManager, null)
      }
    }

    return contentView
  }

  override fun onRequestUnlockScreenSucceeded(unlocked: Boolean) {
    // A parent fragment that implements OnInteractionListener is used before the activity; if
    // neither does, the unlock is dropped silently.
    if (unlocked) {
      ((parentFragment as? OnInteractionListener) ?: activity as? OnInteractionListener)
          ?.onScreenLockUnlockRequested()
    } else {
      MessageDialogFragment.newInstance(getString(R.string.teacher_locked_screen))
          .show(childFragmentManager, null)
    }
  }

  override fun onStart() {
    super.onStart()
    // Nothing happens if getDrateNixActivity returns null.
    getDrateNixActivity(this)?.hideSystemBars()
  }
}
