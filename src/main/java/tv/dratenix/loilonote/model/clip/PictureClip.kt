/*
 * Represents a still-picture clip with a duration that can be edited, and builds three kinds of
 * layer stack from it: canvas thumbnails, a rasterized export and interactive GL layers for flip
 * pages. Each builder chains promises in a fixed order: picture first, then drawn ink, then the
 * text gadget, then annotation ink, so later layers sit above earlier ones. The duration lives in
 * a DurationObservable, and the UI builder hands that same instance to the GL image layer.
 * Copying, re-identifying and parcelling all rebuild the clip through the full constructor and
 * then set the page tag.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import java.io.FileNotFoundException
import java.util.UUID
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.session.promiseGetInkObjectFullDataSet
import tv.dratenix.media.PlaybackRange
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.Progress
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.gl.layers.GLImageLayer
import tv.dratenix.rendering.gl.layers.GLTextLayer
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.InstantImageLayer
import tv.dratenix.rendering.layers.InstantInkLayer
import tv.dratenix.rendering.layers.Layer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.layers.RasterizeLayerComposer
import tv.dratenix.rendering.layers.TextLayer
import tv.dratenix.rendering.layers.UILayerHolder
import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.CenterAndScale
import tv.dratenix.utils.FilePathUtils
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress
import tv.dratenix.utils.ProgressComposer

class PictureClip : BaseClip<PictureContent> {

  /**
   * Created in each constructor. Passed by reference to GLImageLayer in promiseGetUILayer, so the
   * clip and that layer share one duration holder.
   */
  internal val durationObservable: DurationObservable

  override val type: Clip.Type
    get() = Clip.Type.PICTURE

  /**
   * Fallback order: the asset description, then the text gadget's text, then the localized photo
   * string. A candidate moves on to the next when proofreadTitle yields null.
   */
  override fun makeTitle(context: Context): String {
    return Clip.proofreadTitle(content.asset?.description)
      ?: Clip.proofreadTitle(gadgets.text.text)
      ?: context.getString(R.string.photo_image)
  }

  override fun fixDurationUs(value: Long) {
    // do nothing
  }

  /**
   * Yields false when there is no asset or no extension, so an unknown file is treated as possibly
   * having alpha.
   */
  override val notHaveAlpha: Boolean
    get() = content.asset
      ?.extension
      ?.let { SupportedMediaTypes.notHaveAlpha(it) }
      ?: false

  override var durationUs: Long
    get() = durationObservable.durationUs
    set(value) {
      // The comparison keeps no-op writes from marking the clip dirty. If dirtyState is null, the
      // new value is still stored but nothing is flagged.
      if (durationObservable.durationUs != value) {
        durationObservable.durationUs = value
        dirtyState?.setDirty()
      }
    }

  /**
   * The range always starts at zero and ends at the current duration, so a clip of 3_000_000 us
   * gives PlaybackRange(0, 3_000_000).
   */
  override val playbackRange: PlaybackRange
    get() = PlaybackRange(0, durationUs)

  override val emptyBackgroundColor: Int
    get() = Color.WHITE

  constructor(author: UserTag?, content: PictureContent, gadgets: Gadgets) :
      super(author = author, content = content, gadgets = gadgets) {
    // Newly created clips start at Clip.DEFAULT_DURATION_US, whatever their content.
    durationObservable = DurationObservable(Clip.DEFAULT_DURATION_US)
  }

  /**
   * Full constructor taking an explicit id, position and duration. copy, reId and createFromParcel
   * use it to restore every stored field.
   */
  constructor(
    id: String,
    clipLeft: Float, clipTop: Float, durationUs: Long,
    author: UserTag?, content: PictureContent, gadgets: Gadgets
  ) : super(
    id = id, _clipLeft = clipLeft, _clipTop = clipTop,
    author = author, content = content, gadgets = gadgets
  ) {
    durationObservable = DurationObservable(durationUs)
  }

  /**
   * Builds a canvas stack in this order: asset thumbnail, drawn ink (optionally replaced by
   * overwriteDrawnDataSet), text gadget, then annotation ink when withAnnotation is set. A missing
   * asset throws FileNotFoundException and a missing user session throws SignedOutException, both
   * inside the promiseWhen block.
   */
  override fun promiseGetThumbnailLayer(
    context: Context,
    size: ThumbnailSize,
    overwriteDrawnDataSet: InkObjectDataSet?,
    withAnnotation: Boolean
  ): Promise<LayerComposer<CanvasProxy>> {
    return promiseWhen { scope ->
      val composer = scope.scope.push(LayerComposer<CanvasProxy>())

      val asset = content.asset ?: throw FileNotFoundException()
      val userSession = context.drateNixApp.userSession ?: throw SignedOutException()

      userSession
        .promiseGetAssetThumbnail(asset, 0, size, null) { }
        .succeeded { defer {
          composer.appendLayer(InstantImageLayer(it.value, null))
        } }
        .get(scope)
    }.succeeded {
      promiseAppendDrawnThumbnailLayer(
        context, size,
        overwriteDrawnDataSet = overwriteDrawnDataSet,
        composer = it.value
      ).get(it)
    }.succeeded {
      // The text layer is sized by TextGadget.getCanvasSize from the content size, not by the
      // thumbnail size. It uses the translucent gadget background.
      defer {
        it.value.appendLayer(
          TextLayer(
            TextGadget.getCanvasSize(content.size),
            gadgets.text,
            TextGadget.TRANSLUCENT_BACKGROUND_COLOR
          )
        )
      }
    }.succeeded {
      // When annotations are not wanted, asDeferred passes the current value through unchanged, so
      // the chain's result type stays the same either way.
      if (withAnnotation) promiseAppendAnnotationThumbnailLayer(
        context, size,
        composer = it.value
      ).get(it)
      else it.asDeferred()
    }
  }

  /**
   * Export builds a RasterizeLayerComposer from the decoded full asset file, drawn ink, the text
   * layer and annotation ink, in that order. It resolves to composer.rasterizeLayer only after
   * every step has succeeded.
   */
  override fun promiseGetExportLayer(context: Context): Promise<Layer<CanvasProxy>> {
    return promiseWhen { scope ->
      val userSessionCore = context.drateNixApp.userSessionCore
      // Without a session core the export fails with SignedOutException before any composer is
      // created.
      if (userSessionCore == null) return@promiseWhen deferFail(SignedOutException())

      val composer = scope.scope.push(RasterizeLayerComposer())

      val userSession = context.drateNixApp.userSession ?: throw SignedOutException()
      promiseWhen {
        userSession
          .promiseGetAssetFile(content.asset ?: throw FileNotFoundException()) { }
          .succeeded { defer {
            // The full file is decoded with orientation handling and added as a rasterized image
            // layer beneath all ink.
            composer.appendRasterizeLayer(
              BitmapUtil.safeDecodeFileAndGetOrientation(context, it.value)
                .let { InstantImageLayer(it, null) }
            )
          } }
          .get(it)
      }
        .succeeded { result ->
          userSessionCore.promiseGetInkObjectFullDataSet(
            contentWidth, contentHeight,
            gadgets.drawn, documentPageTag, DocumentAttachmentLayerType.EXTENSION_LAYER
          ) { }
            .succeeded { defer {
              composer.appendRasterizeLayer(
                InstantInkLayer(contentWidth, contentHeight, it.value)
              )
            } }
            .get(result)
        }
        .succeeded { defer {
          // Unlike the image and ink, the text layer goes in through appendLayer rather than
          // appendRasterizeLayer.
          composer.appendLayer(
            TextLayer(
              TextGadget.getCanvasSize(content.size),
              gadgets.text,
              TextGadget.TRANSLUCENT_BACKGROUND_COLOR
            )
          )
        } }
        .succeeded { result ->
          defer {
            // Annotation ink uses the same size and layer type as drawn ink but reads
            // gadgets.annotation. It is appended last, so it sits on top.
            userSessionCore.promiseGetInkObjectFullDataSet(
              contentWidth, contentHeight,
              gadgets.annotation, documentPageTag, DocumentAttachmentLayerType.EXTENSION_LAYER
            ) { }
              .succeeded { defer { composer.appendRasterizeLayer(
                InstantInkLayer(contentWidth, contentHeight, it.value)
              ) } }
              .get(result)
          }
        }
        .succeeded { deferSuccess(composer.rasterizeLayer) }
        .get(scope)
    }
  }

  /**
   * Adapts the clip to FlipPageSource. Content size comes from content.size, zoom calls are
   * forwarded to zoomAdapter, and the generation comes from contentGeneration.
   */
  override fun createFlipPageSource(
    context: Context,
    playController: PlayController,
    drawController: DrawController,
    annotationController: DrawController,
    zoomAdapter: ClipZoomAdapter
  ): FlipPageSource<GLSprite> {
    return object : FlipPageSource<GLSprite> {
      override fun getId(): String = this@PictureClip.id
      override fun getContentWidth() = content.size.x.toFloat()
      override fun getContentHeight() = content.size.y.toFloat()
      override fun getRequestedZoom(): CenterAndScale? =
        zoomAdapter.requestedZoom
      override fun registerZoomRequestObserver(observer: FlipPageSource.ZoomRequestObserver) =
        zoomAdapter.registerZoomRequestObserver(observer)
      override fun unregisterZoomRequestObserver(observer: FlipPageSource.ZoomRequestObserver) =
        zoomAdapter.unregisterZoomRequestObserver(observer)
      override fun isZoomSubscribed() = zoomAdapter.isSubscribed
      override fun notifyZoom(value: CenterAndScale) = zoomAdapter.notifyZoom(value)
      override fun getGeneration() = contentGeneration
      /**
       * Delegates to the clip's own promiseGetImage and forwards its mipmap progress.
       * exchange(null) drops the result, so callers only learn that the load finished.
       */
      override fun promiseGetImage(
        requestLevel: MipmapLevel,
        progress: ProgressReporter<MipmapProgress>
      ): Promise<Void?> =
        this@PictureClip.promiseGetImage(
          context,
          requestLevel,
          null
        ) { progress.report(it) }
        .exchange(null)
      override fun promiseGetUILayer(
        reporter: ProgressReporter<Transfer<Progress>>
      ): Promise<UILayerHolder<GLSprite>> = promiseWhen {
        val composer = it.scope.push(LayerComposer<GLSprite>())
        // Progress is split into four stages, each started with next before its work: asset file
        // (1), narration (2), drawn ink (3) and annotation ink (4). The text layer has no stage.
        // compose returns null when nothing should be reported.
        val progressComposer = ProgressComposer(4)

        val userSession = context.drateNixApp.userSession ?: throw SignedOutException()

        promiseWhen {
          (this@PictureClip.content.asset ?: throw FileNotFoundException())
            .also { progressComposer.next(1) }
            .let { userSession.promiseGetAssetFile(it) { p ->
              progressComposer.compose(p.data)
                ?.also { reporter.report(Transfer(p, it)) }
            } }
            .succeeded {
              // Alpha is judged from the file extension alone. GLImageLayer receives the inverse,
              // so a file with no alpha is drawn without it.
              val hasNoAlpha = BitmapUtil.hasNoAlpha(FilePathUtils.getExtension(it.value.path))

              // The bitmap is decoded before narration starts loading, so a decode failure stops
              // the chain before the narration stage.
              val bmOrientation = BitmapUtil.safeDecodeFileAndGetOrientation(
                context,
                it.value
              )

              progressComposer.next(2)

              // Narration is loaded from this clip's gadgets. Its result feeds GLImageLayer
              // together with the shared durationObservable and the playController.
              NarrationFileAdapter.promiseLoad(
                context, this@PictureClip.gadgets
              ) { p ->
                progressComposer.compose(p.data)
                  ?.also { reporter.report(Transfer(p, it)) }
              }.succeeded { defer {
                composer.appendLayer(GLImageLayer(
                  getId(),
                  bmOrientation,
                  !hasNoAlpha,
                  durationObservable,
                  it.value,
                  playController
                ))
              } }
              .get(it)
            }
            .get(it)
        }
        .succeeded {
          progressComposer.next(3)
          promiseAppendDrawnLayer(
            context, drawController, composer
          ) { p ->
            progressComposer.compose(p.data)
              ?.also { reporter.report(Transfer(p, it)) }
          }.get(it)
        }
        .succeeded { defer {
          composer.appendLayer(
            GLTextLayer(
              TextGadget.getCanvasSize(this@PictureClip.content.size),
              this@PictureClip.gadgets.text,
              TextGadget.TRANSLUCENT_BACKGROUND_COLOR
            )
          )
        } }
        .succeeded {
          progressComposer.next(4)
          promiseAppendAnnotationLayer(
            context, annotationController, composer
          ) { p ->
            progressComposer.compose(p.data)
              ?.also { reporter.report(Transfer(p, it)) }
          }.get(it)
        }
        .succeeded { deferSuccess<UILayerHolder<GLSprite>>(composer) }
        .get(it)
      }
    }
  }

  /**
   * Keeps the same id and copies author, content and gadgets through their own copy().
   * documentPageTag is assigned after construction; temporaryDocumentPageTag is not carried over.
   */
  override fun copy(): Clip {
    return PictureClip(
      id = id,
      clipLeft = clipLeft, clipTop = clipTop, durationUs = durationUs,
      author = author?.copy(), content = content.copy(), gadgets = gadgets.copy()
    ).also {
      it.documentPageTag = documentPageTag
    }
  }

  /**
   * Same as copy except that the id is a fresh random UUID.
   */
  override fun reId(): Clip {
    return PictureClip(
      // Overwrite id
      id = UUID.randomUUID().toString(),
      clipLeft = clipLeft, clipTop = clipTop, durationUs = durationUs,
      author = author?.copy(), content = content.copy(), gadgets = gadgets.copy()
    ).also {
      it.documentPageTag = documentPageTag
    }
  }

  //region implements Parcelable

  override fun writeToParcel(dest: Parcel?, flags: Int) {
    // Write order must match the reads in createFromParcel: id, left, top, duration, author,
    // content, gadgets, page tag, temporary page tag. A null dest writes nothing.
    dest?.writeString(id)
    dest?.writeFloat(clipLeft)
    dest?.writeFloat(clipTop)
    dest?.writeLong(durationUs)
    dest?.writeParcelable(author, 0)
    dest?.writeParcelable(content, 0)
    dest?.writeParcelable(gadgets, 0)
    dest?.writeParcelable(documentPageTag, 0)
    dest?.writeParcelable(temporaryDocumentPageTag.get(), 0)
  }

  override fun describeContents() = 0

  companion object {
    @Suppress("unused")
    @JvmField
    val CREATOR = object : Parcelable.Creator<PictureClip> {
      override fun createFromParcel(source: Parcel?): PictureClip? {
        // A null parcel produces null instead of a clip.
        source ?: return null

        return PictureClip(
          id = source.readString(),
          clipLeft = source.readFloat(),
          clipTop = source.readFloat(),
          durationUs = source.readLong(),
          author = source.readParcelable(UserTag::class.java.classLoader),
          content = source.readParcelable(PictureContent::class.java.classLoader),
          gadgets = source.readParcelable(Gadgets::class.java.classLoader)
        ).also {
          // Both page tags are set after construction because the constructor has no parameter for
          // them. They must be read after gadgets to keep the parcel order.
          it.documentPageTag = source.readParcelable<DocumentPageTag>(DocumentPageTag::class.java.classLoader)
          it.temporaryDocumentPageTag.set(source.readParcelable(DocumentPageTag::class.java.classLoader))
        }
      }

      override fun newArray(size: Int): Array<PictureClip?> {
        return arrayOfNulls(size)
      }
    }
  }

  //endregion implements Parcelable
}
