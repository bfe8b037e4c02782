/*
 * Uploads a course's clips as temporary screen-sharing material through the signed-in session, as
 * a single task that yields the uploaded document's ID. Bad arguments or a missing session become
 * failed promises instead of thrown exceptions, so callers see every outcome through the task
 * result.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.PortableClips
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.Progress
import tv.dratenix.promise.kotlin.promiseFail

/**
 * 画面共有用の一時教材をアップロードするViewModel
 *
 * 成功した場合はアップロードされたドキュメントのIDを返し、
 * 失敗した場合は失敗理由を示すExceptionを返す。
 */
class UploadScreenSharingTemporaryDialogViewModel(application: Application) :
    SingleTaskViewModel<Long, Progress>(application) {

    /** 画面共有用の一時教材のアップロードを開始する */
    fun uploadScreenSharingTemporaryDocument(courseId: Long?, portableClips: PortableClips?) {
        submit {
            // Either missing argument fails the task with IllegalArgumentException before any
            // session lookup or upload starts.
            if (courseId == null || portableClips == null) {
                promiseFail(IllegalArgumentException())
            } else {
                val userSession = getApplication<DrateNixNoteApplication>().userSession
                if (userSession != null) {
                    // Each progress report from the upload posts only its data to progress.
                    userSession.promiseUploadScreenSharingTemporaryDocument(// 画面共有用の一時教材のアップロードを開始
                        courseId, portableClips.clips
                    ) { progress.postValue(it.data) }
                } else {
                    promiseFail(SignedOutException())
                }
            }
        }
    }
}
