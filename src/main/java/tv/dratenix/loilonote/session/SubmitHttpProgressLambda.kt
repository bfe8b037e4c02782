/*
 * Turns HTTP upload progress of the submit request into RUNNING SubmitDocumentEvents on the
 * session bus, composed through the submit flow's shared ProgressComposer and tagged with the
 * given success params.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress

internal class SubmitHttpProgressLambda(
    private val outer: SubmitUploadLambda,
    private val args: SuccessParams<*>) : (HttpProgress) -> Unit {
  override fun invoke(it: HttpProgress) {
    // Compose the progress of stage 2
    val progress = outer.outer.outer.progressComposer.compose(it)
    if (progress != null) {
      outer.outer.outer.outer.core.bus.post(
          SubmitDocumentEvent(args, PublishState.RUNNING, progress))
    }
  }
}
