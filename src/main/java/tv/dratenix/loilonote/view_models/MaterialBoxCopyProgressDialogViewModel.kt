/*
 * Copies one material box item, either a folder or a file, into a destination folder. It overrides
 * the edit hook of MaterialBoxEditProgressDialogViewModel and returns the session's copy promise
 * from the submitted block.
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

class MaterialBoxCopyProgressDialogViewModel(application: Application) : MaterialBoxEditProgressDialogViewModel(application) {

    override fun editMaterialBoxItem(source: MaterialBoxViewItem?, destination: MaterialBoxFolder?) {
        submit {
            // Both ends are required, and a missing source or destination fails with
            // IllegalArgumentException.
            if (source == null || destination == null) {
                return@submit promiseFail(IllegalArgumentException())
            }
            // Without a session this path fails with SignInException.
            val userSession = getApplication<DrateNixNoteApplication>().userSession ?: return@submit promiseFail(SignInException())
            // The item kind picks the endpoint: folders go to promiseCopyFolders and files to
            // promiseCopyFiles. Each cast relies on isFolder agreeing with the item's concrete
            // type, or it throws ClassCastException.
            if (source.item.isFolder()) {
                val fromFolder = source.item as MaterialBoxFolder
                // The single id is wrapped in a one-element JSON array and sent as that array's
                // string form. For example, a numeric id 42 becomes [42].
                val copyFolderTokens = JsonArray()
                copyFolderTokens.add(fromFolder.id)

                userSession.promiseCopyFolders(copyFolderTokens.toString(), destination.token)
            } else {
                val fromFile = source.item as MaterialBoxFile
                val copyFileTokens = JsonArray()
                copyFileTokens.add(fromFile.id)

                userSession.promiseCopyFiles(copyFileTokens.toString(), destination.token)
            }
        }
    }
}
