/*
 * Deserializes a downloaded attachment-layer snapshot file into a partial ink data set inside a
 * deferred, so decoding runs as its own promise step and may resolve to null.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.ink.InkObjectDataSet

internal object AttachmentLayerSnapshotDecoder : SuccessCallback<File, InkObjectDataSet?> {
  override fun run(params: SuccessParams<File>): Deferred<InkObjectDataSet?> = defer {
    DrawSerializer.deserializePartialDataSet(params.value)
  }
}
