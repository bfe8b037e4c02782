/*
 * Runs a standard send-back of document clips as the single task and reports progress through the
 * inherited progress LiveData. If the author, the clips or the user session is missing, the task
 * fails at once. Otherwise each clip whose annotation layer is busy is first passed through its
 * annotationAccessor. Then promiseStandardSendBack runs with the session's course id.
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

class StandardSendBackDialogViewModel(application: Application) : SingleTaskViewModel<Unit, Progress>(application) {

	fun standardSendBack(author: UserTag?, documentClips: DocumentClips?) = submit {
		if (author == null || documentClips == null) return@submit promiseFail(IllegalArgumentException())

		val app = getApplication<DrateNixNoteApplication>()

		val userSession = app.userSession
		if (userSession == null) {
			return@submit promiseFail(SignedOutException())
		}

		promiseForEach(documentClips) {
			val clip = it.value
			promiseWhen {
				// Clips that are not busy continue straight to the next clip. Busy ones only
				// continue once the inner promise runs on that clip's annotationAccessor.
				if (clip.isAnnotationLayerBusy) {
					promiseWhen {
						deferSuccess(ForEachOp.CONTINUE)
					}.getOn(clip.annotationAccessor, it)
				} else {
					deferSuccess(ForEachOp.CONTINUE)
				}
			}.get(it)
		}.then {
			// A missing course channel or course id raises NullPointerException inside the then
			// step.
			val courseId = userSession.courseChannel?.courseId ?: throw NullPointerException()

			userSession.promiseStandardSendBack(courseId, author, documentClips) {
				// postValue is used so progress can be reported from a thread other than the main
				// thread.
				progress.postValue(it.data)
			}.get(it)
		}
	}
}
