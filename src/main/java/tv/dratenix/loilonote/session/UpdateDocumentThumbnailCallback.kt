/*
 * Rebuilds a document page's thumbnail from its ink data set and uploads it. The flow fetches the
 * document's clips and picks the clip at pageIndex. It resolves that clip's layer thumbnail, then
 * renders the page bitmap. The bitmap is written to a temporary file, which is uploaded. Each step
 * chains through succeeded and passes the incoming params on through get.
 */
package tv.dratenix.loilonote.session

import android.graphics.Bitmap
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.napis.uploadDocumentThumbnail
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.TempFile

internal class UpdateDocumentThumbnailCallback(
		val core: UserSessionCore,
		val documentId: Long,
		val pageIndex: Int
) : SuccessCallback<InkObjectDataSet?, Unit> {

  override fun run(params: SuccessParams<InkObjectDataSet?>): Deferred<Unit> {
    val dataSet = params.value
    // Without an ink layer there is no thumbnail to update
    if (dataSet == null) {
      return deferSuccess(Unit)
    }

    return core.promiseGetDocumentClips(documentId) { it }.succeeded { params ->
      val clips = params.value as ArrayList<*>
      // pageIndex indexes the clip list directly, so an index outside the list throws here.
      val clip = clips[pageIndex] as Clip

      promiseWhen {
        // The original data set goes in through ThumbnailLayerStep, and the data set that comes
        // back replaces it for rendering and upload.
        ResolveLayerThumbnail(ThumbnailLayerStep(this@UpdateDocumentThumbnailCallback, dataSet), clip)(it)
      }.succeeded { params ->

        val dataSet = params.value as InkObjectDataSet

        clip.promiseCreateDocumentPageThumbnail(core.context, dataSet).succeeded { params ->

          val localFiles = params.scope
          // Opaque clips are encoded as JPEG and all others as PNG, matching mimeType below.
          val compressFormat = if (clip.notHaveAlpha) {
            Bitmap.CompressFormat.JPEG
          } else {
            Bitmap.CompressFormat.PNG
          }
          val mimeType = if (clip.notHaveAlpha) {
            SupportedMediaTypes.IMAGE_JPEG
          } else {
            SupportedMediaTypes.IMAGE_PNG
          }
          // The temp file is pushed onto the scope's localFiles rather than kept locally.
          val tempFile = localFiles.push(TempFile(LocalFileManager.createTempFile(core.context, "thumb", mimeType.extension)))

          BitmapUtil.writeToFile(params.value as Bitmap, tempFile.file(), compressFormat)

          // The upload sends the resolved data set's generation together with the page index.
          core.promiseRunUserFunction { it.value.client.uploadDocumentThumbnail(it.value.token, documentId, pageIndex, dataSet.generation, tempFile.file(), IgnoreHttpProgress).noBody().promise().get(it) }.succeeded {
            deferSuccess(Unit)
          }.get(params)
        }.get(params)
      }.get(params)
    }.get(params)
  }

}
