/*
 * Holds one signed-in user and hands that same object to each activity it is invoked with.
 */
package tv.dratenix.loilonote

import tv.dratenix.loilonote.model.SignedInUser

/**
 * Passes the captured user to [DrateNixNoteActivity.handleBootstrapFinished]
 */
internal class BootstrapFinishedAction(private val signedInUser: SignedInUser):
  (DrateNixNoteActivity) -> Unit
{
  override fun invoke(it: DrateNixNoteActivity) {
    it.handleBootstrapFinished(signedInUser)
  }
}
