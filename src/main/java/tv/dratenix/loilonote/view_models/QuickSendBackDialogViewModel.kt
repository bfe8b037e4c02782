/*
 * Sends a document's clips back as a quick send through the signed-in user session. It first steps
 * through every clip, holding any whose annotation layer is busy until its annotation accessor has
 * run a step, then starts the send and reports transfer progress.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.Progress
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.promise.kotlin.promiseWhen

/**
 * 「クイック送信」ダイアログを進行する ViewModel
 */
class QuickSendBackDialogViewModel(application: Application) : SingleTaskViewModel<Unit, Progress>(application) {

    /**
     * Clip 送信を要求する
     */
    fun quickSendBack(author: UserTag?, documentClips: DocumentClips?) {
        submit {
            // A missing author or clip set rejects the task with IllegalArgumentException before
            // the session is looked up.
            if (author == null || documentClips == null) {
                return@submit promiseFail(IllegalArgumentException())
            }

            val userSession = (getApplication<Application>() as DrateNixNoteApplication).userSession
                ?: return@submit promiseFail(SignedOutException())

            // 注釈レイヤーが処理中の Clip は、その処理が終わるまで待ってから送信する
            promiseForEach(documentClips) {
                val clip = it.value
                promiseWhen { i ->
                    if (!clip.isAnnotationLayerBusy) {
                        // Idle clips pass straight on, so a document with no busy clips goes to
                        // the send at once.
                        return@promiseWhen deferSuccess(ForEachOp.CONTINUE)
                    }

                    // For a busy clip, this inner promise runs through getOn on the clip's
                    // annotationAccessor, and the loop moves to the next clip only after it
                    // resolves.
                    promiseWhen {
                        deferSuccess(ForEachOp.CONTINUE)
                    }.getOn(clip.annotationAccessor, i)
                }.get(it)
            }.then {
                // This runs only after the loop over all clips has finished, and each transfer
                // update's data is posted to progress.
                userSession.promiseQuickSendBack(
                    documentClips.id,
                    documentClips.count,
                    author
                ) { transfer ->
                    progress.postValue(transfer.data)
                }.get(it)
            }
        }
    }
}
