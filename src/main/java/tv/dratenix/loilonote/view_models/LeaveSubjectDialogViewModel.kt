/*
 * Removes the user from the subject of a course as this dialog's single task. Only after the leave
 * promise succeeds does it switch to the UI thread and start an immediate save of the open note,
 * and it saves only when the current channel belongs to the subject that was left.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.callOnUi

class LeaveSubjectDialogViewModel(application: Application)
  : SingleTaskViewModel<Unit, Unit>(application) {
  fun leaveSubject(course: Course?) {
    this.submit {
      // A null course fails with IllegalArgumentException before the session is touched.
      if (course == null) {
        return@submit promiseFail(IllegalArgumentException())
      }

      val userSession = (this.getApplication() as DrateNixNoteApplication).userSession

      if (userSession != null) {
        return@submit userSession.promiseLeaveSubject(course.subjectId).succeeded { _ ->
          callOnUi {
            // 現在のチャンネルが退出した科目のものなら、noteを即時保存する
            val channel = userSession.courseChannel

            // With no open channel, the left side is null and never equals the course's subject
            // id, so nothing is saved.
            if (channel?.subjectId == course.subjectId) {
              userSession.note.promiseSaveImmediate()
            }
          }
        }
      } else {
        return@submit promiseFail<Unit>(SignedOutException())
      }
    }
  }
}
