/*
 * Starts a document send-back. It creates a four-stage ProgressComposer, simplifies the document's
 * clips while forwarding stage-1 progress to onProgress, and then passes the same composer to
 * SendBackSuccessCallback. That callback runs the following stages.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.utils.ProgressComposer

internal class SendBackWhenLambda(
    val core: UserSessionCore,
    val documentClips: DocumentClips,
    val onProgress: (Transfer<Progress>) -> Unit,
    val author: UserTag,
    val courseId: Long) : (WhenParams) -> Deferred<ResponseJsonObject> {
  override fun invoke(it: WhenParams): Deferred<ResponseJsonObject> {
    // A new composer is made on each invocation; the later callbacks receive this same instance
    // and call next on it for their own stages.
    val progressComposer = ProgressComposer(4 /* 4 stages */)
    progressComposer.next(1 /* index 1 */)

    return core.promiseSimplifyDocumentClips(
        0L,
        documentClips.clips,
        { transfer: Transfer<Progress> ->
          // Compose the progress of stage 1
          val progress = progressComposer.compose(transfer.data)
          // Null compositions are skipped rather than forwarded to onProgress.
          if (progress != null) {
            onProgress(Transfer(transfer, progress))
          }
        }
    ).succeeded(SendBackSuccessCallback(this, progressComposer)).get(it)
  }
}
