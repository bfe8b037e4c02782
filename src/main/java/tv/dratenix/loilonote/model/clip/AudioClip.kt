/*
 * An audio clip on a document page that hands its playback, volume, mute, color and in/out points
 * to its AudioContent and builds the layers that draw it. The thumbnail and export paths stack, in
 * order, a solid-color layer, the text gadget, drawn ink and annotation ink. Each step is chained
 * as a promise, so it runs only after the one before it succeeds. The flip page source fetches the
 * asset file and then the narration before it adds a GL audio layer, and it reports progress over
 * four phases. Setting dirtyState hands the same object to the content, and copy, reId and the
 * Parcelable creator all rebuild a clip from the same set of fields.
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
import tv.dratenix.loilonote.model.DirtyState
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.session.promiseGetInkObjectFullDataSet
import tv.dratenix.media.PlaybackRange
import tv.dratenix.media.Volume
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.gl.layers.GLAudioLayer
import tv.dratenix.rendering.gl.layers.GLTextLayer
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.InstantInkLayer
import tv.dratenix.rendering.layers.Layer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.layers.RasterizeLayerComposer
import tv.dratenix.rendering.layers.SolidColorLayer
import tv.dratenix.rendering.layers.TextLayer
import tv.dratenix.rendering.layers.UILayerHolder
import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.utils.CenterAndScale
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress
import tv.dratenix.utils.ProgressComposer

class AudioClip : BaseClip<AudioContent>, MediaClip, ColoredClip {
  constructor(
    durationUs: Long,
    author: UserTag?,
    content: AudioContent,
    gadgets: Gadgets
  ) : super(author, content, gadgets) {
    _durationUs = durationUs
  }

  constructor(
    id: String,
    clipLeft: Float,
    clipTop: Float,
    durationUs: Long,
    author: UserTag?,
    content: AudioContent,
    gadgets: Gadgets
  ) : super(id, clipLeft, clipTop, author, content, gadgets) {
    _durationUs = durationUs
  }

  override val type: Clip.Type get() = Clip.Type.AUDIO

  private var _durationUs: Long
  override var durationUs: Long get() = _durationUs
    // The duration only changes through fixDurationUs.
    set(value) = Unit
  /**
   * The state is marked dirty only when the duration really changes. For example, fixing 5_000_000
   * to 5_000_000 does nothing, and with a null dirtyState nothing is marked at all.
   */
  override fun fixDurationUs(value: Long) {
    if (_durationUs != value) {
      _durationUs = value

      dirtyState?.setDirty()
    }
  }

  /**
   * The title falls back in order: the asset description, then the text gadget's text, then the
   * localized audio string. A null from proofreadTitle moves on to the next source.
   */
  override fun makeTitle(context: Context): String = (
    Clip.proofreadTitle(content.asset?.description)
      ?: Clip.proofreadTitle(gadgets.text.text)
      ?: context.getString(R.string.audio)
  )
  override fun setInPointUs(value: Long) {
    content.setInPointUs(value)
  }

  override fun setOutPointUs(value: Long) {
    content.setOutPointUs(value)
  }

  override fun applyCurrentToInPoint() {
    content.applyCurrentToInPoint()
  }

  override fun applyCurrentToOutPoint() {
    content.applyCurrentToOutPoint()
  }

  override var playbackRange: PlaybackRange
    get() = content.playbackRange
    set(value) {
      content.playbackRange = value
    }

  /**
   * The clip and its content keep one shared DirtyState object, so each must receive it whenever
   * it is reassigned.
   */
  override var dirtyState: DirtyState?
    get() = super.dirtyState
    set(value) {
      super.dirtyState = value
      content.dirtyState = value
    }

  /**
   * Of the delegated properties, only color calls refresh() after writing to content; mute and
   * volume do not.
   */
  override var color: Int
    get() = content.color
    set(value) {
      content.color = value
      refresh()
    }

  override var isSystemMute: Boolean
    get() = content.isSystemMute
    set(value) {
      content.isSystemMute = value
    }

  override var volume: Volume
    get() = content.volume
    set(value) {
      content.volume = value
    }

  override val emptyBackgroundColor: Int get() = Color.BLACK

  override val notHaveAlpha: Boolean get() = true

  override fun promiseGetThumbnailLayer(
    context: Context,
    size: ThumbnailSize,
    overwriteDrawnDataSet: InkObjectDataSet?,
    withAnnotation: Boolean
  ): Promise<LayerComposer<CanvasProxy>> = promiseWhen {
    // The composer is pushed onto the chain's scope, and the solid-color layer is appended first
    // so that the text and ink layers draw above it.
    val composer = it.scope.push(LayerComposer<CanvasProxy>())
    composer.appendLayer(
      SolidColorLayer(content.size.x, content.size.y, content)
    ).appendLayer(
      TextLayer(TextGadget.getCanvasSize(content.size), gadgets.text, 0)
    )
    promiseAppendDrawnThumbnailLayer(
      context,
      size,
      overwriteDrawnDataSet,
      composer
    ).get(it)
  }.succeeded {
    // Annotation ink is appended only on request; otherwise the composer built so far passes
    // through unchanged as the result.
    if (withAnnotation) {
      promiseAppendAnnotationThumbnailLayer(
        context,
        size,
        it.value
      ).get(it)
    } else {
      it.asDeferred()
    }
  }

  override fun promiseGetExportLayer(context: Context): Promise<Layer<CanvasProxy>> = promiseWhen { whenParams ->
    val userSessionCore = context.drateNixApp.userSessionCore
      ?: return@promiseWhen deferFail(SignedOutException())

    // All layers added below go into this one rasterizing composer, and its rasterizeLayer becomes
    // the result at the end.
    val composer = whenParams.scope.push(RasterizeLayerComposer())
    // Drawn ink is fetched as the extension layer at the content's full width and height, with an
    // empty progress callback.
    userSessionCore.promiseGetInkObjectFullDataSet(
      contentWidth,
      contentHeight,
      gadgets.drawn,
      documentPageTag,
      DocumentAttachmentLayerType.EXTENSION_LAYER
    ) {}.succeeded { drawnParams ->
      defer {
        val dataSet = drawnParams.value
        // With no drawn ink, the background is appended as a plain layer. Otherwise the background
        // and the ink are both appended as rasterize layers, in that order.
        when {
          dataSet!!.isEmpty -> {
            composer.appendLayer(SolidColorLayer(contentWidth, contentHeight, content))
          }
          else -> {
            composer.appendRasterizeLayer(
              SolidColorLayer(contentWidth, contentHeight, content)
            )
            composer.appendRasterizeLayer(
              InstantInkLayer(contentWidth, contentHeight, dataSet)
            )
          }
        }
      }
    }.succeeded {
      // The text layer goes after the drawn ink and before the annotation, so annotation strokes
      // draw over the text.
      defer {
        composer.appendLayer(
          TextLayer(TextGadget.getCanvasSize(content.size), gadgets.text, 0)
        )
      }
    }.succeeded { params ->
      defer {
        // The annotation fetch is nested inside defer and joined to the outer chain with
        // get(params), so the final step waits for it.
        userSessionCore.promiseGetInkObjectFullDataSet(
          contentWidth,
          contentHeight,
          gadgets.annotation,
          documentPageTag,
          DocumentAttachmentLayerType.ANNOTATION_LAYER
        ) {}.succeeded { annotationParams ->
          defer {
            val dataSet = annotationParams.value
            // An empty annotation set adds no layer at all.
            if (!dataSet!!.isEmpty) {
              composer.appendRasterizeLayer(
                InstantInkLayer(contentWidth, contentHeight, dataSet)
              )
            }
          }
        }.get(params)
      }
    }.succeeded {
      // This runs only after every append above has finished, so the rasterized layer holds every
      // layer appended.
      deferSuccess<Layer<CanvasProxy>>(composer.rasterizeLayer)
    }.get(whenParams)
  }

  /**
   * Size, id and generation come straight from this clip, and all zoom calls are forwarded to
   * zoomAdapter.
   */
  override fun createFlipPageSource(
    context: Context,
    playController: PlayController,
    drawController: DrawController,
    annotationController: DrawController,
    zoomAdapter: ClipZoomAdapter
  ) = object : FlipPageSource<GLSprite> {
    override fun getId() = this@AudioClip.id

    override fun getContentWidth() = this@AudioClip.content.size.x

    override fun getContentHeight() = this@AudioClip.content.size.y

    override fun getRequestedZoom(): CenterAndScale? = zoomAdapter.requestedZoom

    override fun registerZoomRequestObserver(
      observer: FlipPageSource.ZoomRequestObserver
    ) = zoomAdapter.registerZoomRequestObserver(observer)

    override fun unregisterZoomRequestObserver(
      observer: FlipPageSource.ZoomRequestObserver
    ) = zoomAdapter.unregisterZoomRequestObserver(observer)

    override fun isZoomSubscribed() = zoomAdapter.isSubscribed

    override fun notifyZoom(value: CenterAndScale) = zoomAdapter.notifyZoom(value)

    override fun getGeneration(): Int = this@AudioClip.contentGeneration

    // Delegates to the clip's own promiseGetImage, and exchange(null) drops the result value so
    // the promise fits Promise<Void>.
    override fun promiseGetImage(
      requestLevel: MipmapLevel,
      progress: ProgressReporter<MipmapProgress>
    ): Promise<Void> = this@AudioClip
      .promiseGetImage(context, requestLevel, null, progress::report).exchange(null)

    override fun promiseGetUILayer(
      reporter: ProgressReporter<Transfer<Progress>>
    ): Promise<UILayerHolder<GLSprite>> = promiseWhen { whenParams ->
      val composer = whenParams.scope.push(LayerComposer<GLSprite>())
      // Four progress phases: 1 is the asset file, 2 the narration, 3 the drawn ink and 4 the
      // annotation ink. next(n) is called before each phase begins, so compose maps that phase's
      // raw progress into the overall value.
      val progressComposer = ProgressComposer(4)
      // With no signed-in session this throws inside promiseWhen, before any layer is built.
      val userSession = context.drateNixApp.userSession
        ?: throw SignedOutException()

      promiseWhen { assetParams ->
        when (val asset = this@AudioClip.content.asset) {
          // A clip with no asset fails the whole chain with FileNotFoundException.
          null -> throw FileNotFoundException()
          else -> {
            progressComposer.next(1)
            userSession.promiseGetAssetFile(asset) {
              // compose can return null, and only non-null progress is passed to the reporter.
              progressComposer.compose(it.data)?.let { progress ->
                reporter.report(Transfer(it, progress))
              }
            }.succeeded { assetFile ->
              progressComposer.next(2)
              // The narration loads only after the asset file succeeds, because the GL audio layer
              // below needs both results.
              NarrationFileAdapter.promiseLoad(context, this@AudioClip.gadgets) {
                progressComposer.compose(it.data)?.let { progress ->
                  reporter.report(Transfer(it, progress))
                }
              }.succeeded { audioFile ->
                defer {
                  composer.appendLayer(
                    GLAudioLayer(
                      id,
                      content.size.x,
                      content.size.y,
                      content,
                      assetFile.value,
                      this@AudioClip.content,
                      audioFile.value,
                      playController
                    )
                  )
                }
              }.get(assetParams)
            }.get(assetParams)
          }
        }
      }.succeeded {
        defer {
          // The text gadget is appended after the audio layer so it draws on top of it.
          composer.appendLayer(
            GLTextLayer(TextGadget.getCanvasSize(content.size), this@AudioClip.gadgets.text, 0)
          )
        }
      }.succeeded { params ->
        progressComposer.next(3)
        // Drawn ink goes on after the text, and annotation ink after that, each driven by its own
        // controller.
        this@AudioClip.promiseAppendDrawnLayer(context, drawController, composer) {
          progressComposer.compose(it.data)?.let { progress ->
            reporter.report(Transfer(it, progress))
          }
        }.get(params)
      }.succeeded { params ->
        progressComposer.next(4)
        this@AudioClip
          .promiseAppendAnnotationLayer(context, annotationController, composer) {
            progressComposer.compose(it.data)?.let { progress ->
              reporter.report(Transfer(it, progress))
            }
          }
          .get(params)
      }.succeeded {
        // The composer itself is the result, returned as the UI layer holder.
        deferSuccess<UILayerHolder<GLSprite>>(composer)
      }.get(whenParams)
    }
  }

  /**
   * Keeps the same id and position, copies the author, content and gadgets, and assigns the same
   * documentPageTag reference.
   */
  override fun copy() = AudioClip(
    id,
    clipLeft,
    clipTop,
    durationUs,
    author?.copy(),
    content.copy(),
    gadgets.copy()
  ).also {
    it.documentPageTag = documentPageTag
  }

  /**
   * Same as copy except for a fresh random UUID, so the result counts as a separate clip.
   */
  override fun reId() = AudioClip(
    UUID.randomUUID().toString(),
    clipLeft,
    clipTop,
    durationUs,
    author?.copy(),
    content.copy(),
    gadgets.copy()
  ).also {
    it.documentPageTag = documentPageTag
  }

  override fun describeContents(): Int = 0

  /**
   * The write order must match the read order in createFromParcel: id, left, top, duration,
   * author, content, gadgets, page tag, temporary page tag. A null dest writes nothing.
   */
  override fun writeToParcel(dest: Parcel?, flags: Int) {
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

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<AudioClip> {
      // A null source gives a null clip. Content and gadgets must be present, because `!!` throws
      // on null, while author may be null.
      override fun createFromParcel(source: Parcel?): AudioClip? = source?.let {
        AudioClip(
          source.readString()!!,
          source.readFloat(),
          source.readFloat(),
          source.readLong(),
          source.readParcelable(UserTag::class.java.classLoader),
          source.readParcelable(AudioContent::class.java.classLoader)!!,
          source.readParcelable(Gadgets::class.java.classLoader)!!
        ).also {
          // The two page tags are read after construction, in the same order writeToParcel wrote
          // them.
          it.documentPageTag = source.readParcelable<DocumentPageTag>(
            DocumentPageTag::class.java.classLoader
          )
          it.temporaryDocumentPageTag.set(
            source.readParcelable<DocumentPageTag>(
              DocumentPageTag::class.java.classLoader
            )
          )
        }
      }

      override fun newArray(size: Int): Array<AudioClip?> = arrayOfNulls(size)
    }
  }
}
