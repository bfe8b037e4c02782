/*
 * Unzips the File delivered as the previous step's value into an InkObjectDataSet; any other value
 * type makes the cast throw.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.promise.SuccessParams
import tv.dratenix.rendering.ink.InkObjectDataSet

internal class AssetFileUnzipTask(
        val successParams: SuccessParams<Any?>
) : () -> InkObjectDataSet {
  override fun invoke(): InkObjectDataSet {
    return DrawSerializer.unzip(successParams.value as File)
  }
}
