/*
 * Runs a rename as a single task. It checks the arguments, makes sure course info is loaded on the
 * user session, and then calls the subclass's runPromise to rename the file or folder.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.promiseWhen

abstract class MaterialBoxRenameItemProgressDialogViewModel(application: Application) : SingleTaskViewModel<Unit, Unit>(application) {
  protected abstract fun runPromise(newName: String, token: String): Promise<Unit>

  fun renameItem(newName: String?, token: String?) {
    return submit {
      // A null name or token fails the task with IllegalArgumentException before any session work.
      if (newName == null || token == null)
        return@submit promiseFail(IllegalArgumentException())

      return@submit promiseWhen {
        val application = getApplication() as DrateNixNoteApplication
        val userSession = application.userSession
          ?: throw SignedOutException()

        // The rename is started inside the succeeded callback of promiseEnsureCourseInfo, so it
        // follows that step rather than running beside it.
        userSession.promiseEnsureCourseInfo().succeeded {
          runPromise(newName, token).get(it)
        }.get(it)
      }
    }
  }
}
