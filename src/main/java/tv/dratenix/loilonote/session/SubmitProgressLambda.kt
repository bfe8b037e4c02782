/*
 * Composes raw progress through the owning UploadSuccessCallback's composer and posts it as a
 * RUNNING SubmitDocumentEvent for its entry, skipping null compositions.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress

internal class SubmitProgressLambda(
    private val outer: UploadSuccessCallback) : (Progress) -> Unit {
  override fun invoke(it: Progress) {
    // Compose the progress of stage 2
    val progress = outer.progressComposer.compose(it)
    if (progress != null) {
      outer.outer.core.bus.post(SubmitDocumentEvent(outer.entry, PublishState.RUNNING, progress))
    }
  }
}
