package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicReference

import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.FinishCallback
import tv.dratenix.promise.FinishParams
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

/**
 * Clears the unread shared files of the course on the server, as MarkDocumentAsRead does for one
 * document: the request is held in the session's cancel set while it runs.
 */
class ClearUnreadSharedFilesAction(
  val session: UserSession,
  val courseId: Long
) : () -> Unit {

  override fun invoke() {
    // The request exists only after submit(), so the finish step reads it through this reference.
    val canceller = AtomicReference<Cancellable>()

    val request = session.core.promiseClearUnreadSharedFiles(courseId)
      .finish(object : FinishCallback<Unit> {
        override fun run(params: FinishParams<Unit>) {
          runOnUi {
            val result = params.asResult()
            // A cancelled request is left alone; whoever cancelled it handles the cancel set.
            if (!result.cancelToken.isCanceled) {
              if (result.exception != null) {
                // A failure is only logged; nothing is retried.
                LoiLog.e("Failed to clear unread shared files.", result.exception)
              }
              // Removed on the UI thread once the request has finished, whether it succeeded or
              // failed.
              session.cancelSet.remove(canceller.get() as Cancellable)
            }
          }
        }
      })
      .submit()

    canceller.set(request)
    // Held in the cancel set so the session can cancel it while it runs; the finish step removes
    // it again.
    session.cancelSet.add(request)
  }
}
