/*
 * Creates a named folder under a parent material box folder, addressed by the parent's token. The
 * submitted promise yields a Long on success.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class MaterialBoxCreateNewFolderProgressDialogViewModel(application: Application) : SingleTaskViewModel<Long, Unit>(application) {

    fun createNewFolder(newFolderName: String?, parentFolder: MaterialBoxFolder?) {
        submit {
            // Both the name and the parent are required, and either being null fails the promise
            // with IllegalArgumentException before the session is read.
            if (newFolderName == null || parentFolder == null) {
                return@submit promiseFail(IllegalArgumentException())
            }
            getApplication<DrateNixNoteApplication>().userSession?.promiseCreateNewFolder(newFolderName, parentFolder.token)
                    ?: promiseFail(SignedOutException())
        }
    }
}
