/*
 * Runs as the second step of the send-back chain. It takes the simplified clips from the first
 * step and uploads their assets, reporting stage-2 progress through the shared composer. On
 * success it moves on to StandardSendBackThumbnailCallback; on failure, SendBackFailCallback
 * cleans up.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.utils.ProgressComposer

internal class SendBackSuccessCallback(val outer: SendBackWhenLambda,
                                       val progressComposer: ProgressComposer) : SuccessCallback<ArrayList<Clip>, ResponseJsonObject> {
  override fun run(params: SuccessParams<ArrayList<Clip>>): Deferred<ResponseJsonObject> {
    /** simplified document clips */
    val clips = params.value
    // Advances the composer shared with SendBackWhenLambda before the upload starts, so the
    // transfers below are composed as stage 2.
    progressComposer.next(2 /* index 2 */)

    return outer.core.promiseUploadAssetsInClips(
        clips,
        { transfer ->
          // Compose the progress of stage 2
          val progress = progressComposer.compose(transfer)
          // A null composition is dropped and no progress is reported.
          if (progress != null) {
            outer.onProgress(Transfer(params, progress))
          }
        }
    ).succeeded(StandardSendBackThumbnailCallback(this, clips, params))
        .failed(SendBackFailCallback(this, clips))
        .get(params)
  }
}
