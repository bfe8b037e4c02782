package tv.dratenix.loilonote

import android.view.View
import tv.dratenix.loilonote.util.ClickBacklash

/**
 * Runs [ParticipantsClickAction] in an exception handler when the activity is
 * resumed and the click passes the backlash check
 */
internal class ParticipantsButtonClickListener(
  val activity: DrateNixNoteActivity
):
  View.OnClickListener
{
  override fun onClick(view: View) {
    // Clicks are ignored unless resumed, and the backlash check filters out rapid repeated clicks
    // before any dialog is shown.
    if (activity.isActivityResumed() && ClickBacklash.accept()) {
      handleException(activity, ParticipantsClickAction(this))
    }
  }
}
