/*
 * Turns an incoming ink data set into a medium-size PNG thumbnail of one document page, written to
 * outputFile. A null data set passes straight through, with no fetching and no file written.
 * Otherwise the document's clips are fetched, the clip at pageIndex is chosen, and the ink is
 * either used as given or merged over the clip's stored annotation. That ink is then drawn into an
 * offscreen layer, rendered to a bitmap and saved. The steps are chained promises, so each runs
 * only after the previous one succeeds.
 */
package tv.dratenix.loilonote.session

import android.graphics.Bitmap
import java.io.File
import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.util.AssetUtils
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.imaging.BitmapRenderer
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.ink.MutableInkObjectDataSet
import tv.dratenix.rendering.layers.InstantInkLayer
import tv.dratenix.utils.BitmapContainer
import tv.dratenix.utils.BitmapUtil

class AnnotationThumbnailSuccessCallback(
  private val core: UserSessionCore,
  private val documentId: Long,
  private val pageIndex: Int,
  private val outputFile: File
) : SuccessCallback<InkObjectDataSet?, InkObjectDataSet?> {

  /**
   * Resolves with the ink that was actually drawn: the input set, or the merged set when a stored
   * annotation exists.
   */
  override fun run(params: SuccessParams<InkObjectDataSet?>): Deferred<InkObjectDataSet?> {
    val inkObjectDataSet = params.value

    val getClipsDeferred: Deferred<InkObjectDataSet?> =
      if (inkObjectDataSet == null)
        // A null value skips the clip lookup and rendering, so the caller receives null back.
        deferSuccess(inkObjectDataSet)
      else {
        // The clip list is cast and indexed by pageIndex, so an index outside the list throws
        // instead of picking a clip.
        core.promiseGetDocumentClips(
            documentId,
            {}
          )
          .succeeded { clipsParams ->
            val clip = (clipsParams.value as List<*>)[pageIndex] as Clip

            promiseWhen {
              when {
                // With isIgnoreBase set, the stored annotation is not loaded and only the given
                // ink is drawn.
                inkObjectDataSet.isIgnoreBase ->
                  deferSuccess<InkObjectDataSet?>(inkObjectDataSet)

                else -> {
                  val annotationAsset = clip.gadgets.annotation?.asset
                  // A clip without an annotation asset also draws the given ink unchanged.
                  if (annotationAsset == null)
                    deferSuccess<InkObjectDataSet?>(inkObjectDataSet)
                  else
                    core.promiseGetAssetFile(
                        annotationAsset,
                        {}
                      )
                      .succeeded { defer { DrawSerializer.unzip(it.value) } }
                      .succeeded {
                        // The stored annotation becomes the base, the given layer is merged on top.
                        defer<InkObjectDataSet?> {
                          MutableInkObjectDataSet().apply {
                            attachBase(
                              it.value.width,
                              it.value.height,
                              it.value.trimContents()
                            )
                            merge(inkObjectDataSet)
                          }
                        }
                      }
                      .get(it)
                }
              }
            }.succeeded {
              BitmapContainer().use { container ->
                val layer = InstantInkLayer(clip.contentWidth, clip.contentHeight, it.value)
                try {
                  // The bitmap size comes from the clip's content size scaled to MEDIUM, while the
                  // layer keeps the full content size as its drawing space.
                  val size = AssetUtils.getThumbnailBitmapSize(clip.contentWidth, clip.contentHeight, ThumbnailSize.MEDIUM)
                  container.attach(BitmapRenderer.render(size.x, size.y, layer))
                } finally {
                  // Recycling in finally frees the layer even when rendering throws.
                  layer.recycle()
                }

                // The PNG is written inside use, so the container is closed after the write.
                BitmapUtil.writeToFile(container.get(), outputFile, Bitmap.CompressFormat.PNG)
              }
              // The drawn ink set is passed on as the result for the next step in the chain.
              it.asDeferred()
            }.get(clipsParams)
          }
          .get(params)
      }

    return getClipsDeferred
  }

}
