/*
 * Marks one document as read through the session core and keeps the pending request in the
 * session's cancel set. The request is added to that set once it is submitted, and taken out again
 * from the UI thread when it finishes. A failure is logged, and the request is removed whether the
 * call succeeds or fails.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicReference

import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.FinishCallback
import tv.dratenix.promise.FinishParams
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

class MarkDocumentAsRead(
  val session: UserSession,
  val documentId: Long
) : () -> Unit {

  override fun invoke() {
    // The callback is built before submit() returns the request, so it reads the request's handle
    // through this holder, which is filled in further down.
    val canceller = AtomicReference<Cancellable>()

    val request = session.core.promiseMarkDocumentAsRead(documentId)
      .finish(object : FinishCallback<Unit> {
        override fun run(params: FinishParams<Unit>) {
          runOnUi {
            val result = params.asResult()
            // When the request was canceled, neither branch runs, so this callback leaves the
            // cancel set alone.
            if (!result.cancelToken.isCanceled) {
              if (result.exception != null) {
                LoiLog.e("Failed to mark document as read.", result.exception)
                session.cancelSet.remove(canceller.get() as Cancellable)
              } else {
                @Suppress("UNUSED_VARIABLE")
                val ignored = result.value as Unit
                session.cancelSet.remove(canceller.get() as Cancellable)
              }
            }
          }
        }
      })
      .submit()

    // The holder is filled before the request is added to the set, so the callback has a handle to
    // remove.
    canceller.set(request)
    session.cancelSet.add(request)
  }
}
