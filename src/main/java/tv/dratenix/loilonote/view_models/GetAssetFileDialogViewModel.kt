/*
 * Resolves an AssetTag to a local File through the signed-in user session, posting progress to the
 * inherited progress value while it runs. A null tag fails with IllegalArgumentException and a
 * missing session fails with SignedOutException, both as failed promises rather than thrown
 * errors.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import java.io.File
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.Progress
import tv.dratenix.promise.kotlin.promiseFail

class GetAssetFileDialogViewModel(application: Application) : SingleTaskViewModel<File, Progress>(application) {
    fun loadAssetFile(assetTag: AssetTag?) {
        submit {
            if (assetTag == null) {
                promiseFail<File>(IllegalArgumentException("Asset is null."))
            } else {
                val userSession = getApplication<DrateNixNoteApplication>().userSession
                if (userSession != null) {
                    userSession.promiseGetAssetFile(assetTag) {
                        progress.postValue(it.data)
                    }
                } else {
                    promiseFail<File>(SignedOutException())
                }
            }
        }
    }
}
