package tv.dratenix.loilonote

import tv.dratenix.loilonote.teacher.ParticipantsListDialogFragment

/**
 * Click handling run by [ParticipantsButtonClickListener] inside its
 * exception handler
 */
internal class ParticipantsClickAction(
  private val listener: ParticipantsButtonClickListener
):
  (() -> Unit)
{
  override fun invoke() {
    showParticipantsDialog()
  }

  /**
   * Show the participants list for the note's course, or for the course
   * selected in the menu if the note has none; teachers only
   */
  private fun showParticipantsDialog() {
    // With no user session, nothing happens.
    getDrateNixApp(listener.activity).userSession?.let {
      // Non-teachers get no dialog and no feedback.
      if (!it.signedInUser.user.isTeacher) {
        return
      }

      // The note's own course takes precedence over the menu selection.
      val course = it.note.course
      if (course != null) {
        ParticipantsListDialogFragment
          .newInstance(course)
          .show(listener.activity.supportFragmentManager, null)
      } else {
        ParticipantsListDialogFragment
          .newInstance(listener.activity.menuSelectedCourse ?: return)
          .show(listener.activity.supportFragmentManager, null)
      }
    }
  }
}
