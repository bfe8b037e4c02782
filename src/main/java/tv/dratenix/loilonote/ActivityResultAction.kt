/*
 * Holds a request code, a result code and a nullable Intent, and passes them unchanged to
 * whichever activity it is later invoked with.
 */
package tv.dratenix.loilonote

import android.content.Intent

/**
 * Passes the captured activity result to
 * [DrateNixNoteActivity.onPostActivityResult]
 */
internal class ActivityResultAction(
  private val requestCode: Int,
  private val resultCode: Int,
  private val data: Intent?
):
  (DrateNixNoteActivity) -> Unit
{
  override fun invoke(it: DrateNixNoteActivity) {
    it.onPostActivityResult(requestCode, resultCode, data)
  }
}
