/*
 * Supplies the file form of the rename step that the shared rename flow calls through runPromise.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignInException
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.promiseFail

class MaterialBoxRenameFileProgressDialogViewModel(application: Application) : MaterialBoxRenameItemProgressDialogViewModel(application) {
  override fun runPromise(newName: String, token: String): Promise<Unit> {
    val application = getApplication() as DrateNixNoteApplication
    // If there is no user session, the elvis branch returns a failed promise with SignInException
    // instead of calling the server.
    return application.userSession?.promiseRenameFile(newName, token) ?: return promiseFail(SignInException())
  }
}
