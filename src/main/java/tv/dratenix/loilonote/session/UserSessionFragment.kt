/*
 * Watches the user session for notes with edit conflicts and opens a conflict-handling dialog when
 * the fragment is resumed and nothing else blocks it. It registers on the app bus in onStart and
 * unregisters in onStop; both onStart and conflict events go through
 * checkAndHandleNoteEditConflict, which calls handleNoteEditConflict directly when resumed or
 * posts it to the UI thread otherwise. When blocked, handleNoteEditConflict schedules a 10-second
 * retry, kept in delayHandleNoteEditConflict so at most one is held. The dialog's completion
 * result is then shown in a message dialog, or posted as an ExceptionEvent on failure.
 */
package tv.dratenix.loilonote.session

import android.support.v4.app.Fragment

import com.squareup.otto.Subscribe

import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.dialog.MessageDialogFragment
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.NoteEditConflictedEvent
import tv.dratenix.loilonote.model.NoteState
import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

class UserSessionFragment : Fragment(), HandleNoteEditConflictDialogFragment.OnCompletedListener {
  companion object {
    private val NOTE_EDIT_CONFLICT_HANDLING_DIALOG_TAG = this.createTag("dialog/note_edit_conflict_handling")
    private val NOTE_EDIT_CONFLICT_RESOLVED_DIALOG_TAG = this.createTag("dialog/note_edit_conflict_resolved")
  }

  /**
   * Pending retry; cleared when it runs, when handleNoteEditConflict starts, and in onStop.
   */
  private var delayHandleNoteEditConflict: Cancellable? = null

  override fun onStart() {
    super.onStart()
    drateNixApp?.busRegister(this)
    // isResumed is still false during onStart, so this check posts its work to run later on the UI
    // thread.
    checkAndHandleNoteEditConflict()
  }

  override fun onStop() {
    super.onStop()
    drateNixApp?.busUnregister(this)
    // Cancelling here keeps a queued retry from firing after the fragment has stopped.
    delayHandleNoteEditConflict?.cancel()
    delayHandleNoteEditConflict = null
  }

  @Subscribe fun onNoteEditConflicted(event: NoteEditConflictedEvent) {
    // Events are ignored unless resumed; onStart re-checks for conflicts anyway.
    runOnUi { if (isResumed) checkAndHandleNoteEditConflict() }
  }

  fun handleNoteEditConflict() {
    delayHandleNoteEditConflict?.cancel()
    delayHandleNoteEditConflict = null
    // Also guards the posted and delayed calls, which may run after the fragment has paused.
    if (!isResumed) return
    val app = drateNixApp ?: return
    val session = app.userSession ?: return

    LoiLog.d("check note conflicts.")
    if (!session.existsConflictNotes()) return

    // Any one of these four conditions defers handling instead of showing the dialog.
    if (session.isWorkerSuspended || session.noteState == NoteState.Opening ||
        childFragmentManager.findFragmentByTag(NOTE_EDIT_CONFLICT_HANDLING_DIALOG_TAG) != null ||
        childFragmentManager.findFragmentByTag(NOTE_EDIT_CONFLICT_RESOLVED_DIALOG_TAG) != null) {
      // 自動で結合中のダイアログか結合結果のダイアログを開く場合は処理してはいけない
      delayHandleNoteEditConflict = postOnUiWithCancel({
        delayHandleNoteEditConflict = null
        if (isResumed) checkAndHandleNoteEditConflict()
      }, 10000L)
    } else {
      // The tag lets later calls find this dialog and defer while it is open.
      HandleNoteEditConflictDialogFragment().show(childFragmentManager, NOTE_EDIT_CONFLICT_HANDLING_DIALOG_TAG)
    }
  }

  private fun checkAndHandleNoteEditConflict() {
    handleException {
      val app = drateNixApp ?: return@handleException
      val session = app.userSession ?: return@handleException
      if (session.existsConflictNotes()) {
        if (isResumed) {
          handleNoteEditConflict()
        } else {
          postOnUi { handleException {
            handleNoteEditConflict()
          } }
        }
      }
    }
  }

  override fun onHandleNoteEditConflictCompleted(result: Result<String>) {
    // Cancelled results are dropped silently, with no dialog and no event.
    if (result.cancelToken.isCanceled) return
    result.exception?.let {
      drateNixApp?.busPost(ExceptionEvent(it))
      return
    }
    // A null value shows nothing; the resolved-dialog tag makes later checks wait until it is
    // dismissed.
    MessageDialogFragment.newInstance(result.value ?: return)
      .show(childFragmentManager, NOTE_EDIT_CONFLICT_RESOLVED_DIALOG_TAG)
  }
}
