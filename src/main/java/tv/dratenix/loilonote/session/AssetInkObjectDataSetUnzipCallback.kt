/*
 * Unzips a stored ink file inside a deferred step. The file's trimmed contents become the base of
 * a new mutable data set, using the unzipped set's width and height.
 */
package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.ink.MutableInkObjectDataSet

object AssetInkObjectDataSetUnzipCallback : SuccessCallback<File, MutableInkObjectDataSet> {

  override fun run(params: SuccessParams<File>): Deferred<MutableInkObjectDataSet> {
    return defer {
      val inkObjectDataSet = DrawSerializer.unzip(params.value)
      MutableInkObjectDataSet().apply {
        attachBase(inkObjectDataSet.width, inkObjectDataSet.height, inkObjectDataSet.trimContents())
      }
    }
  }

}
