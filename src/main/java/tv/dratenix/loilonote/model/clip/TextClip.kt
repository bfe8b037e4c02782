/*
 * Represents a page clip that shows a solid background color with a text gadget drawn over it,
 * plus user ink and annotation ink. The clip's color lives in its ColorContent, while its duration
 * lives in a DurationObservable that the live GL background layer also holds. Thumbnails, export
 * and the interactive page each build a layer stack in the same order: color background, text,
 * drawn ink, then annotation. The Parcel write order in writeToParcel must stay in step with the
 * read order in CREATOR, because fields are read back by position alone.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import kotlin.jvm.JvmField
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.DirtyState
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.session.UserSessionCore
import tv.dratenix.loilonote.session.promiseGetInkObjectFullDataSet
import tv.dratenix.media.PlaybackRange
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.Promise
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.gl.layers.GLSolidColorLayer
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
import tv.dratenix.rendering.layers.TextLayerContent
import tv.dratenix.rendering.layers.UILayerHolder
import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.utils.CenterAndScale
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress
import tv.dratenix.utils.ProgressComposer

/**
 * テキスト
 */
class TextClip : BaseClip<ColorContent>, ColoredClip {
    /**
     * The same instance is handed to GLSolidColorLayer in promiseGetUILayer, so a change through
     * the durationUs setter reaches a page that is already on screen.
     */
    private val durationObservable: DurationObservable

    /**
     * A newly created clip starts at Clip.DEFAULT_DURATION_US; the other constructor restores a
     * stored duration instead.
     */
    constructor(author: UserTag?, content: ColorContent, gadgets: Gadgets) : super(author, content, gadgets) {
        this.durationObservable = DurationObservable(Clip.DEFAULT_DURATION_US)
    }

    /**
     * Used by copy, reId and CREATOR to rebuild a clip with a known id, position and duration.
     */
    constructor(
        id: String,
        left: Float,
        top: Float,
        durationUs: Long,
        author: UserTag?,
            content: ColorContent, gadgets: Gadgets,
    ) : super(id, left, top, author, content, gadgets) {
        this.durationObservable = DurationObservable(durationUs)
    }

    override val type: Clip.Type get() {
        return Clip.Type.TEXT
    }

    override fun makeTitle(context: Context): String {
        // proofreadTitle works on the text gadget's text; when it returns null, the localized
        // generic "text" string is used as the title.
        return Clip.proofreadTitle(this.gadgets.text.text) ?: context.getString(R.string.text)
    }

    override val emptyBackgroundColor: Int get() {
        // 背景は白
        return Color.WHITE
    }

    override val notHaveAlpha: Boolean get() {
        // 透明色なし
        return true
    }

    override var durationUs: Long
        get() = this.durationObservable.getDurationUs()
        set(value) {
            // The clip is marked dirty only when the value really changes. For example, setting
            // 3_000_000 twice dirties it once, and with no dirtyState attached nothing is
            // recorded.
            if (this.durationObservable.getDurationUs() != value) {
                this.durationObservable.setDurationUs(value)
                this.dirtyState?.setDirty()
            }
        }

    override val playbackRange: PlaybackRange get() {
        // Playback always starts at zero, so a 5_000_000 µs clip yields the range 0..5_000_000.
        return PlaybackRange(0, this.durationUs)
    }

    override var dirtyState: DirtyState?
        get() {
        return super.dirtyState
    }

        set(value) {
        // The same DirtyState is shared with the content, so edits made inside ColorContent mark
        // this clip's state.
        super.dirtyState = value
        this.content.dirtyState = value
    }

    override var color: Int
        get() {
        return this.content.color
    }

        set(value) {
        this.content.color = value
        // The new color is stored in the content first, so the refresh sees it when it redraws.
        this.refresh()
    }

    /**
     * Builds a still image with the color background, then the text over a transparent background,
     * then the drawn ink. Annotation ink is appended only when withAnnotation is true; otherwise
     * the composer is passed on unchanged.
     */
    override fun promiseGetThumbnailLayer(context: Context, size: ThumbnailSize, overwriteDrawnDataSet: InkObjectDataSet?, withAnnotation: Boolean): Promise<LayerComposer<CanvasProxy>> {
        return promiseWhen { w: WhenParams -> // 全ての要素を表示した静止画レイヤーとして出力する
            val composer = w.scope.push(LayerComposer<CanvasProxy>())
            composer.appendLayer(SolidColorLayer(this.content.size.x, this.content.size.y, this.content))
                .appendLayer(
                    TextLayer(TextGadget.getCanvasSize(this.content.size), this.gadgets.text as TextLayerContent,
                        Color.TRANSPARENT)
                )
            // The composer is pushed into the When scope so it belongs to this promise, and the
            // drawn-ink step runs under the same cancel state.
            promiseAppendDrawnThumbnailLayer(context, size, overwriteDrawnDataSet, composer).get(w as TaggedCancelState)
        }.succeeded { s ->
            if (withAnnotation) {
                promiseAppendAnnotationThumbnailLayer(context, size, s.value as LayerComposer<CanvasProxy>).get(s as TaggedCancelState)
            } else {
                s.asDeferred()
            }
        }
    }

    /**
     * Export needs a signed-in session to fetch the ink data, so without one the promise fails
     * with SignedOutException. Each succeeded step runs only after the previous one, which fixes
     * the layer order: background, ink, text, annotation.
     */
    override fun promiseGetExportLayer(context: Context): Promise<Layer<CanvasProxy>?> {
        return promiseWhen { w: WhenParams ->
            val userSessionCore: UserSessionCore? = getDrateNixApp(context).userSessionCore
            if (userSessionCore == null) {
                deferFail<Layer<CanvasProxy>>(SignedOutException())
            } else {
                // 描画データセットを取得して背景色もしくは drawnDataSet と合わせるようにする
                val composer: RasterizeLayerComposer = w.scope.push(RasterizeLayerComposer())
                userSessionCore.promiseGetInkObjectFullDataSet(this.contentWidth, this.contentHeight, this.gadgets.drawn,
                        this.documentPageTag, DocumentAttachmentLayerType.EXTENSION_LAYER) { }
                    .succeeded { s ->
                        defer {
                            // When ink exists, the background and the ink are flattened into one
                            // raster layer. When there is no ink, the background is appended as a
                            // separate plain layer instead.
                            val drawnDataSet: InkObjectDataSet? = s.value as InkObjectDataSet?
                            if (!drawnDataSet!!.isEmpty) {
                                // 塗りつぶし背景色を設定する
                                composer.appendRasterizeLayer(SolidColorLayer(contentWidth, contentHeight, this.content))
                                // 描画図形をラスタライズレイヤーとして統合する
                                composer.appendRasterizeLayer(InstantInkLayer(contentWidth, contentHeight, s.value as InkObjectDataSet?))
                            } else {
                                composer.appendLayer(SolidColorLayer(contentWidth, contentHeight, this.content))
                            }
                        }
                    }
                    .succeeded {
                        // Export uses TRANSLUCENT_BACKGROUND_COLOR behind the text, whereas the
                        // thumbnail and on-screen layers use Color.TRANSPARENT.
                        defer { composer.appendLayer(TextLayer(TextGadget.getCanvasSize(this.content.size), this.gadgets.text as TextLayerContent, TextGadget.TRANSLUCENT_BACKGROUND_COLOR)) }
                    }
                    .succeeded { s ->
                        defer {
                            // The annotation data set is requested only after the text layer is
                            // appended, so annotation ink always sits on top. An empty set adds
                            // nothing.
                            userSessionCore.promiseGetInkObjectFullDataSet(this.contentWidth, this.contentHeight, this.gadgets.annotation,
                                    this.documentPageTag, DocumentAttachmentLayerType.ANNOTATION_LAYER) { }
                                .succeeded { s ->
                                    defer {
                                        if (!s.value!!.isEmpty) {
                                            // 注釈の描画図形をラスタライズレイヤーとして統合する
                                            composer.appendRasterizeLayer(InstantInkLayer(contentWidth, contentHeight, s.value as InkObjectDataSet?))
                                        }
                                    }
                                }
                                .get(s as TaggedCancelState)
                        }
                    }
                    .succeeded { s -> deferSuccess<Layer<CanvasProxy>>(composer.rasterizeLayer) }
                    .get(w as TaggedCancelState)
            }
        }
    }

    /**
     * Adapts this clip to the page viewer. Size, id and generation are read from the clip on each
     * call, and all zoom requests pass through to zoomAdapter.
     */
    override fun createFlipPageSource(context: Context,
                                      playController: PlayController,
                                      drawController: DrawController,
                                      annotationController: DrawController,
                                      zoomAdapter: ClipZoomAdapter): FlipPageSource<GLSprite> {
        return object : FlipPageSource<GLSprite> {
            override fun getId(): String? {
                return this@TextClip.id
            }

            override fun getContentWidth(): Float {
                return this@TextClip.content.size.x
            }

            override fun getContentHeight(): Float {
                return this@TextClip.content.size.y
            }

            override fun getRequestedZoom(): CenterAndScale? {
                return zoomAdapter.requestedZoom
            }

            override fun registerZoomRequestObserver(observer: FlipPageSource.ZoomRequestObserver) {
                zoomAdapter.registerZoomRequestObserver(observer)
            }

            override fun unregisterZoomRequestObserver(observer: FlipPageSource.ZoomRequestObserver) {
                zoomAdapter.unregisterZoomRequestObserver(observer)
            }

            override fun isZoomSubscribed(): Boolean {
                return zoomAdapter.isSubscribed
            }

            override fun notifyZoom(value: CenterAndScale) {
                zoomAdapter.notifyZoom(value)
            }

            override fun getGeneration(): Int {
                return this@TextClip.contentGeneration
            }

            override fun promiseGetImage(requestLevel: MipmapLevel, progress: ProgressReporter<MipmapProgress>): Promise<Void> {
                // Mipmap progress is forwarded as it arrives, and the promise's value is swapped
                // for null because the viewer only needs to know when the image is done.
                return this@TextClip.promiseGetImage(context, requestLevel, null) { progress.report(it) }.exchange<Void>(null)
            }

            override fun promiseGetUILayer(reporter: ProgressReporter<Transfer<Progress>>): Promise<UILayerHolder<GLSprite>> {
                return promiseWhen { w: WhenParams ->
                    val holder: LayerComposer<GLSprite> = w.scope.push(LayerComposer<GLSprite>())
                    // Progress is split into three stages: narration load, drawn layer and
                    // annotation layer. Each next(n) call switches the stage before that stage's
                    // progress is composed.
                    val progressComposer = ProgressComposer(3)
                    progressComposer.next(1)
                    // Narration is loaded first because its result, it.value, is passed into
                    // GLSolidColorLayer together with playController.
                    NarrationFileAdapter.promiseLoad(context, this@TextClip.gadgets) { p: Transfer<Progress> ->
                        progressComposer.compose(p.data)?.let { p1 -> reporter.report(Transfer(p as TaggedCancelState, p1)) }
                    }
                        .succeeded {
                            holder.appendLayer(GLSolidColorLayer(this@TextClip.id,
                                    this@TextClip.content.size.x,
                                    this@TextClip.content.size.y,
                                    this@TextClip.content,
                                    this@TextClip.durationObservable,
                                    it.value,
                                    playController))
                                .appendLayer(GLTextLayer(
                                    TextGadget.getCanvasSize(this@TextClip.content.size),
                                    this@TextClip.gadgets.text,
                                    Color.TRANSPARENT))
                            // Drawn ink is appended only after the background and text layers, so
                            // it renders above them.
                            progressComposer.next(2)
                            this@TextClip.promiseAppendDrawnLayer(context, drawController, holder)
                            { p ->
                                progressComposer.compose(p.data)?.let { p1 -> reporter.report(Transfer(p as TaggedCancelState, p1)) }
                            }
                                .get(it)
                        }
                        .succeeded {
                            // Annotation runs last, so its layer is the topmost one in the holder.
                            progressComposer.next(3)
                            this@TextClip.promiseAppendAnnotationLayer(context, annotationController, holder) { p ->
                                progressComposer.compose(p.data)?.let { p1 -> reporter.report(Transfer(p as TaggedCancelState, p1)) }
                            }
                                .get(it)
                        }
                        .succeeded { deferSuccess<UILayerHolder<GLSprite>>(holder)
                        }
                        .get(w)
                }

            }
        }
    }

    /**
     * The requested value is ignored; the duration changes only through the durationUs setter.
     */
    override fun fixDurationUs(value: Long) = Unit

    /**
     * The copy keeps the same id and takes copies of author, content and gadgets. Only
     * documentPageTag is set on it afterwards.
     */
    override fun copy(): Clip {
        return TextClip(
            this.id,
            this.clipLeft,
            this.clipTop,
            this.durationUs,
            this.author?.copy(),
            this.content.copy(),
            this.gadgets.copy()
        ).also {
            it.documentPageTag = this.documentPageTag
        }
    }

    /**
     * Same as copy, except that the clip gets a new random UUID, so it can live alongside the
     * source as a distinct clip.
     */
    override fun reId(): Clip {
        return TextClip(
            UUID.randomUUID().toString(),
            this.clipLeft,
            this.clipTop,
            this.durationUs,
            this.author?.copy(),
            this.content.copy(),
            this.gadgets.copy()
        ).also {
            it.documentPageTag = this.documentPageTag
        }
    }

    /**
     * Returns 0 because nothing written to the Parcel is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * With a null dest nothing is written. The field order here is the exact order
     * createFromParcel reads them back.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(this.id)
        dest?.writeFloat(this.clipLeft)
        dest?.writeFloat(this.clipTop)
        dest?.writeLong(this.durationUs)
        dest?.writeParcelable(this.author, 0)
        dest?.writeParcelable(this.content, 0)
        dest?.writeParcelable(this.gadgets, 0)
        dest?.writeParcelable(this.documentPageTag, 0)
        dest?.writeParcelable(this.temporaryDocumentPageTag.get(), 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextClip> = object : Parcelable.Creator<TextClip> {
            // A null source yields null. The id, content and gadgets are read with !!, so the
            // parcel must contain them, while author may be absent.
            override fun createFromParcel(source: Parcel?): TextClip? {
                return source?.let {
                    TextClip(
                        it.readString()!!,
                        it.readFloat(),
                        it.readFloat(),
                        it.readLong(),
                        it.readParcelable(UserTag::class.java.classLoader),
                        it.readParcelable(ColorContent::class.java.classLoader)!!,
                        it.readParcelable(Gadgets::class.java.classLoader)!!
                    ).also { clip ->
                        clip.documentPageTag = it.readParcelable(DocumentPageTag::class.java.classLoader)
                        // The temporary tag is the last value written, so it must be read last as
                        // well.
                        clip.temporaryDocumentPageTag.set(it.readParcelable(DocumentPageTag::class.java.classLoader))
                    }
                }
            }

            // Used by the Parcelable framework to allocate arrays of clips; every slot starts as
            // null.
            override fun newArray(size: Int): Array<TextClip?> {
                return arrayOfNulls(size)
            }
        }
    }
}
