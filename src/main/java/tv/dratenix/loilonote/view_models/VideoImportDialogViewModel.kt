/*
 * Imports a video as a VideoClip from either a Uri or a File, each run as a single task through
 * the signed-in session. Both overloads fail with IllegalArgumentException on null input and with
 * SignedOutException when there is no session.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import android.net.Uri
import java.io.File
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.ExtraOutput
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.clip.VideoClip
import tv.dratenix.promise.kotlin.promiseFail

/**
 * 動画をインポートするViewModel
 *
 * 成功した場合はインポートされたVideoClipを返し、
 * 失敗した場合は失敗理由を示すExceptionを返す。
 */
class VideoImportDialogViewModel(application: Application) :
    SingleTaskViewModel<VideoClip, Unit>(application) {

    fun importVideoFrom(uri: Uri?) {
        submit {
            if (uri == null) {
                promiseFail(IllegalArgumentException())
            } else {
                // run makes the session the receiver of promiseCreateVideoClip, and a null session
                // falls through to the SignedOutException branch.
                getApplication<DrateNixNoteApplication>().userSession?.run {
                    promiseCreateVideoClip(uri)
                } ?: promiseFail(SignedOutException())
            }
        }
    }

    fun importVideoFrom(file: File?) {
        submit {
            // Unlike the Uri overload, this failure carries a message.
            if (file == null) {
                promiseFail(IllegalArgumentException("File is null."))
            } else {
                getApplication<DrateNixNoteApplication>().userSession?.run {
                    // ファイルの書き込みを同期してから動画クリップを作成する
                    ExtraOutput.sync(file).succeeded {
                        promiseCreateVideoClip(file).get(it)
                    }
                } ?: promiseFail(SignedOutException())
            }
        }
    }
}
