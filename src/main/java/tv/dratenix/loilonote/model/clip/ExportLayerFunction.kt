/*
 * Builds one rasterized export image for a web clip as a chain of deferred steps.
 * ExportLayerFunction takes WhenParams and pushes a RasterizeLayerComposer onto its scope. It then
 * appends layers in painting order: the background, stroke ink, text and annotation ink. Each
 * later step is chained with succeeded, so it runs only after the one before it. When no user
 * session exists, the result fails with SignedOutException, and the composer's rasterized layer is
 * the final value.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.support.v4.content.ContextCompat
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.session.promiseGetInkObjectFullDataSet
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.InstantImageLayer
import tv.dratenix.rendering.layers.InstantInkLayer
import tv.dratenix.rendering.layers.Layer
import tv.dratenix.rendering.layers.PathMarkupLayer
import tv.dratenix.rendering.layers.RasterizeLayerComposer
import tv.dratenix.rendering.layers.SolidColorLayer
import tv.dratenix.rendering.layers.StaticColorLayerContent
import tv.dratenix.rendering.layers.TextLayer
import tv.dratenix.utils.BitmapUtil

/**
 * Keeps the clip and context that every step reads, and is typed as a function from WhenParams to
 * a deferred layer so it can be passed wherever such a function is expected.
 */
internal class ExportLayerFunction(private val clip: WebClip,
                                  private val context: Context) : (WhenParams) -> Deferred<Layer<CanvasProxy>> {
  override fun invoke(params: WhenParams): Deferred<Layer<CanvasProxy>> {
    // Looked up once so that both ink fetches share it; null means no signed-in user, and the
    // export fails before any layer is composed.
    val userSessionCore =
      context.drateNixApp
          .userSessionCore
      ?: return deferFail(SignedOutException())

    // Everything inside run uses the value returned by push, so appended layers collect in that
    // composer and the final rasterizeLayer call reads from it.
    return params.scope
        .push(RasterizeLayerComposer())
        .run {
          // Background image (or if there is no image, solid color)
          val asset = clip.content.asset
          // With no asset, a white fill the size of the content is appended first and the web-card
          // icon after it, so the icon paints over the fill.
          val background = if (asset == null) {
            defer {
              val iconColor = ContextCompat.getColor(context, R.color.desktop_card_default_icon)
              val iconPath = context.resources.getString(R.string.dratenix_ic_card_web)

              appendRasterizeLayer(
                  SolidColorLayer(clip.content.size.x, clip.content.size.y,
                      StaticColorLayerContent.WHITE))
              appendRasterizeLayer(
                  PathMarkupLayer(clip.content.size, iconPath, iconColor, 0, 0f, 255f, 255f, null, 100f))
            }
          } else {
            // If userSession is null, the safe calls yield null and the elvis turns the background
            // into a SignedOutException failure.
            context.drateNixApp
                .userSession
                ?.promiseGetAssetFile(asset) {}
                ?.succeeded {
                  defer {
                    // The asset file is decoded together with its orientation, so the image layer
                    // is drawn upright.
                    val orientation = BitmapUtil.safeDecodeFileAndGetOrientation(
                      context, it.value
                    )
                    appendRasterizeLayer(InstantImageLayer(orientation, null))
                  }
                }
                ?.get(params)
            ?: deferFail(SignedOutException())
          }
          // The background has already run; its failure fails the export, as with the other clips.
          background.asResult().exception?.let { return@run deferFail(it) }
          // Strokes
          userSessionCore
              .promiseGetInkObjectFullDataSet(
                clip.contentWidth, clip.contentHeight,
                clip.gadgets.drawn,
                clip.documentPageTag, DocumentAttachmentLayerType.EXTENSION_LAYER) {}
              .succeeded {
                defer {
                  val inkObjectDataSet = it.value
                  appendRasterizeLayer(InstantInkLayer(clip.contentWidth, clip.contentHeight, inkObjectDataSet))
                }
              }
          // Text
              .succeeded {
                defer {
                  appendLayer(
                    TextLayer(
                      TextGadget.getCanvasSize(clip.content.size),
                      clip.gadgets.text,
                      TextGadget.TRANSLUCENT_BACKGROUND_COLOR
                    )
                  )
                }
              }
          // Annotations
              .succeeded { successParams ->
                defer {
                  // Annotations are fetched inside the text step, after the text layer is
                  // appended, and get(successParams) runs this nested chain under that step's
                  // params.
                  userSessionCore
                      .promiseGetInkObjectFullDataSet(
                        clip.contentWidth, clip.contentHeight,
                        clip.gadgets.annotation,
                        clip.documentPageTag, DocumentAttachmentLayerType.ANNOTATION_LAYER) {}
                      .succeeded {
                        defer {
                          val inkObjectDataSet = it.value
                          // An empty annotation set appends no layer at all.
                          if (!inkObjectDataSet!!.isEmpty()) {
                            appendRasterizeLayer(InstantInkLayer(clip.contentWidth, clip.contentHeight, inkObjectDataSet))
                          }
                        }
                      }
                      .get(successParams)
                }
              }
              .succeeded {
                // Ends the chain with the composer's combined rasterized layer as the success
                // value.
                rasterizeLayer.deferSuccess()
              }
              .get(params)
        }
  }
}
