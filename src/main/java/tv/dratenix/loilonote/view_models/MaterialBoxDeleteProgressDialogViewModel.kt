/*
 * Deletes one material-box item, either a folder or a file, through the signed-in user session,
 * run as a single submitted task whose lambda returns a promise. Missing input or a missing
 * session makes the lambda return a failed promise instead of making a request.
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

class MaterialBoxDeleteProgressDialogViewModel(application: Application) : MaterialBoxEditProgressDialogViewModel(application) {
  override fun editMaterialBoxItem(source: MaterialBoxViewItem?, destination: MaterialBoxFolder?) {
    return submit {
      // Both the view item and its wrapped item must be present, because the item is cast below to
      // read its id.
      if (source == null || source.item == null) {
        return@submit promiseFail(NullPointerException())
      }
      val application = getApplication() as DrateNixNoteApplication
      val userSession = application.userSession ?: return@submit promiseFail(SignInException())
      // isFolder picks the delete call. The id is wrapped in a one-element JSON array, so id 42 is
      // sent as the string [42].
      when (source.item!!.isFolder()) {
        true -> userSession.promiseDeleteFolders(JsonArray().apply { add((source.item as MaterialBoxFolder).id) }.toString())
        false -> userSession.promiseDeleteFiles(JsonArray().apply { add((source.item as MaterialBoxFile).id) }.toString())
      }
    }
  }
}
