/*
 * Joins the user to a subject as this dialog's single task, and yields the resulting list of
 * courses. First, a step on the UI thread starts an immediate save of the open note if the current
 * course channel belongs to that subject. Only then is the join requested.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.SubjectTag
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.callOnUi

class JoinToSubjectDialogViewModel(application: Application)
  : SingleTaskViewModel<List<Course>, Unit>(application) {
  fun joinToSubject(subject: SubjectTag?) {
    this.submit {
      // A null subject fails at once, before the application session is read.
      if (subject == null) {
        return@submit promiseFail(IllegalArgumentException())
      }

      val userSession = (this.getApplication() as DrateNixNoteApplication).userSession

      return@submit if (userSession != null) {
        promiseWhen {
          callOnUi {
            // 現在のチャンネルが参加する科目のものなら、noteを即時保存する
            val channel = userSession.courseChannel

            // With no open channel, nothing is saved and the join goes ahead directly.
            if (channel != null && channel.subjectId == subject.id) {
              userSession.note.promiseSaveImmediate()
            }
          }
        }.then { params ->
          userSession.promiseJoinToSubject(subject).get(params)
        }
      } else {
        // When signed out, neither the save step nor the join runs.
        promiseFail(SignedOutException())
      }
    }
  }
}
