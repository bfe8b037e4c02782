/*
 * Moves one material-box folder or file into a destination folder through the user session, run as
 * a submitted task whose lambda yields a promise.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import com.google.gson.JsonArray

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.material_box.MaterialBoxViewItem
import tv.dratenix.loilonote.model.MaterialBoxFile
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.SignInException
import tv.dratenix.promise.kotlin.promiseFail

class MaterialBoxMoveProgressDialogViewModel(application: Application) : MaterialBoxEditProgressDialogViewModel(application) {
  override fun editMaterialBoxItem(source: MaterialBoxViewItem?, destination: MaterialBoxFolder?) {
    return submit {
      // Both source and destination are needed, so a missing one fails the task with
      // IllegalArgumentException before any session lookup.
      if (source == null || destination == null) {
        return@submit promiseFail(IllegalArgumentException())
      }
      val application = getApplication() as DrateNixNoteApplication
      val userSession = application.userSession ?: return@submit promiseFail(SignInException())
      // Folders and files have separate move calls. Each call gets the id as a one-element JSON
      // array string plus the destination folder's token.
      when (source.item.isFolder()) {
        true -> userSession.promiseMoveFolders(JsonArray().apply { add((source.item as MaterialBoxFolder).id) }.toString(), destination.token)
        false -> userSession.promiseMoveFiles(JsonArray().apply { add((source.item as MaterialBoxFile).id) }.toString(), destination.token)
      }
    }
  }
}
