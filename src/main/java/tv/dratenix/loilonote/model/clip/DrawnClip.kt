/*
 * Models a clip whose picture is a solid color background taken from ColorContent, overlaid with
 * freehand ink, a text gadget and annotation ink, with its length kept in a DurationObservable. It
 * builds layer stacks for three uses: thumbnails on a canvas LayerComposer, export through a
 * RasterizeLayerComposer fed by ink data fetched from the user session, and an on-screen flip page
 * built from GL layers with narration audio and the draw and annotation controllers. Each of these
 * paths chains promises so that layers are appended back to front in a fixed order: background,
 * drawn ink, text, then annotation when it is added. Duration writes mark the DirtyState, and
 * color writes call refresh(). copy, reId and the Parcelable CREATOR all rebuild the clip through
 * the full constructor and then set the page tags afterwards.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.DirtyState
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.session.promiseGetInkObjectFullDataSet
import tv.dratenix.media.PlaybackRange
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.audio.AudioFileAdapter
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

class DrawnClip : BaseClip<ColorContent>, ColoredClip {
    /**
     * The same instance is passed to GLSolidColorLayer in promiseGetUILayer, so the GL background
     * layer and this clip share one duration holder.
     */
    private val durationObservable: DurationObservable

    override val type: Clip.Type
        get() = Clip.Type.DRAWN

    /**
     * Uses the text gadget's text after Clip.proofreadTitle, and falls back to the localized
     * R.string.draw label only when that returns null.
     */
    override fun makeTitle(context: Context): String {
        return Clip.proofreadTitle(gadgets.text.text)
                ?: context.getString(R.string.draw)
    }

    /**
     * A newly created clip starts at Clip.DEFAULT_DURATION_US; its id and position come from the
     * BaseClip constructor.
     */
    constructor(author: UserTag?, content: ColorContent, gadgets: Gadgets) : super(author, content, gadgets) {
        durationObservable = DurationObservable(Clip.DEFAULT_DURATION_US)
    }

    /**
     * Restoring constructor that keeps a given id, position and duration; copy, reId and CREATOR
     * all go through it.
     */
    constructor(id: String, left: Float, top: Float, durationUs: Long, author:
    UserTag?, content: ColorContent, gadgets: Gadgets) : super(id, left, top, author, content, gadgets) {
        durationObservable = DurationObservable(durationUs)
    }

    override fun fixDurationUs(value: Long) {
        // Do nothing
    }

    override var durationUs: Long
        get() = durationObservable.durationUs
        set(value) {
            // Writing the current value again is a no-op, so assigning 5_000_000 twice marks the
            // clip dirty once; with a null dirtyState only the value changes.
            if (durationObservable.durationUs != value) {
                durationObservable.durationUs = value
                dirtyState?.setDirty()
            }
        }

    /**
     * The range always starts at zero, so a duration of 3_000_000 us gives a 0..3_000_000 range.
     */
    override val playbackRange: PlaybackRange
        get() = PlaybackRange(0, durationUs)

    override var dirtyState: DirtyState?
        get() = super.dirtyState
        set(value) {
            // The clip and its content are given the same DirtyState, so either one can mark the
            // clip as changed.
            super.dirtyState = value
            content.dirtyState = value
        }

    /**
     * As an ARGB int, -0x1 is 0xFFFFFFFF, which is opaque white.
     */
    override val emptyBackgroundColor: Int
        get() = -0x1

    override val notHaveAlpha: Boolean
        get() = true

    override var color: Int
        get() = content.color
        set(value) {
            // The color lives only on the content; refresh() runs on every assignment, even when
            // the color is unchanged.
            content.color = value
            refresh()
        }

    override fun promiseGetThumbnailLayer(context: Context, size: ThumbnailSize,
                                           overwriteDrawnDataSet: InkObjectDataSet?,
                                           withAnnotation: Boolean): Promise<LayerComposer<CanvasProxy>> {
        // Builds the thumbnail in order: background, drawn ink (overwriteDrawnDataSet is passed
        // through to the helper), text, and annotation when asked for.
        return promiseWhen {
            return@promiseWhen it.scope.push(LayerComposer<CanvasProxy>()).run {
                // The background is appended synchronously before any asynchronous step, so it is
                // always the bottom layer.
                appendLayer(SolidColorLayer(content.size.x, content.size.y, content))
                promiseAppendDrawnThumbnailLayer(context, size, overwriteDrawnDataSet, this)
                        .get(it)
            }
        }
        .succeeded {
            // The previous step is expected to yield the same composer, which is why the value is
            // cast back to LayerComposer before the text is appended.
            return@succeeded defer {
                (it.value as LayerComposer<CanvasProxy>).appendLayer(
                        TextLayer(
                                TextGadget.getCanvasSize(content.size),
                                gadgets.text as TextLayerContent,
                                TextGadget.TRANSLUCENT_BACKGROUND_COLOR))
            }
        }
        .succeeded {
            // Without annotation the step passes the current value through unchanged, so the chain
            // still resolves to the composer.
            return@succeeded if (withAnnotation) {
                promiseAppendAnnotationThumbnailLayer(context, size,
                        it.value as LayerComposer<CanvasProxy>)
                        .get(it)
            } else {
                it.asDeferred()
            }
        }
    }

    override fun promiseGetExportLayer(context: Context): Promise<Layer<CanvasProxy>> {
        return promiseWhen {
            // With no user session the whole promise fails with SignedOutException and no layers
            // are built.
            return@promiseWhen getDrateNixApp(context).userSessionCore?.let { userSessionCore ->
                return@promiseWhen it.scope.push(RasterizeLayerComposer()).run {
                    // Full ink data for the drawn gadget is fetched for the content size; the
                    // empty lambda ignores its progress.
                    userSessionCore.promiseGetInkObjectFullDataSet(
                            contentWidth, contentHeight,
                            gadgets.drawn, documentPageTag,
                            DocumentAttachmentLayerType.EXTENSION_LAYER,
                            {}
                    )
                    .succeeded {
                        return@succeeded defer {
                            // When there is drawn ink, the background and the ink are both
                            // appended as rasterize layers; when there is none, only the
                            // background is appended, as a plain layer.
                            if (!(it.value as InkObjectDataSet).isEmpty) {
                                appendRasterizeLayer(SolidColorLayer(contentWidth, contentHeight,
                                        content))
                                appendRasterizeLayer(
                                        InstantInkLayer(contentWidth, contentHeight,
                                                it.value as InkObjectDataSet))
                            } else {
                                appendLayer(SolidColorLayer(contentWidth, contentHeight, content))
                            }
                        }
                    }
                    .succeeded {
                        return@succeeded defer {
                            appendLayer(
                                    TextLayer(
                                            TextGadget.getCanvasSize(content.size),
                                            gadgets.text as TextLayerContent,
                                            TextGadget.TRANSLUCENT_BACKGROUND_COLOR))
                        }
                    }
                    .succeeded {
                        // The annotation ink is fetched only after the text layer is appended, so
                        // annotation rasterizes above the text.
                        return@succeeded defer {
                            userSessionCore.promiseGetInkObjectFullDataSet(
                                    contentWidth, contentHeight,
                                    gadgets.annotation,
                                    documentPageTag,
                                    DocumentAttachmentLayerType.ANNOTATION_LAYER,
                                    {}
                            ).succeeded {
                                return@succeeded defer {
                                    // Empty annotation data adds no layer.
                                    if (!(it.value as InkObjectDataSet).isEmpty) {
                                        appendRasterizeLayer(
                                                InstantInkLayer(contentWidth, contentHeight,
                                                        it.value as InkObjectDataSet)
                                        )
                                    }
                                }
                            }
                            .get(it)
                        }
                    }
                    .succeeded {
                        // The export result is the composer's rasterizeLayer, not the composer
                        // itself.
                        return@succeeded deferSuccess(rasterizeLayer)
                    }
                    .get(it)
                }
            } ?: deferFail(SignedOutException())
        }
    }

    override fun createFlipPageSource(context: Context, playController: PlayController,
                             drawController: DrawController,
                             annotationController: DrawController,
                             zoomAdapter: ClipZoomAdapter): FlipPageSource<GLSprite> {
        // Most members delegate straight to this clip or to zoomAdapter; the anonymous object
        // captures context and the controllers for later calls.
        return object : FlipPageSource<GLSprite> {
            override fun getId(): String?
                    = this@DrawnClip.id

            override fun getContentWidth(): Float
                    = content.size.x

            override fun getContentHeight(): Float
                    = content.size.y


            override fun getRequestedZoom(): CenterAndScale?
                    = zoomAdapter.requestedZoom

            override fun registerZoomRequestObserver(observer: FlipPageSource.ZoomRequestObserver) {
                zoomAdapter.registerZoomRequestObserver(observer)
            }

            override fun unregisterZoomRequestObserver(observer: FlipPageSource.ZoomRequestObserver) {
                zoomAdapter.unregisterZoomRequestObserver(observer)
            }

            override fun isZoomSubscribed(): Boolean
                    = zoomAdapter.isSubscribed

            override fun notifyZoom(value: CenterAndScale) {
                zoomAdapter.notifyZoom(value)
            }

            /**
             * Reports the clip's contentGeneration as the page generation.
             */
            override fun getGeneration(): Int
                    = this@DrawnClip.contentGeneration

            override fun promiseGetImage(requestLevel: MipmapLevel, progress:
            ProgressReporter<MipmapProgress>): Promise<Void> {
                // Passes null for the overwrite data set, forwards every mipmap progress value,
                // and exchange(null) swaps the result value for null to fit Promise<Void>.
                return this@DrawnClip.promiseGetImage(context, requestLevel, null) { progress.report(it) }
                        .exchange(null)
            }

            override fun promiseGetUILayer(reporter: ProgressReporter<Transfer<Progress>>):
                    Promise<UILayerHolder<GLSprite>> {
                return promiseWhen {
                    // Progress is split into three segments; composer.next(n) switches to segment
                    // n, and compose may return null, in which case nothing is reported.
                    return@promiseWhen it.scope.push(LayerComposer<GLSprite>()).run {
                        // Progress is reported in three steps: narration, drawing and annotation.
                        ProgressComposer(3).let { composer ->
                            composer.next(1)

                            // Narration is loaded first because its AudioFileAdapter is needed to
                            // build the background layer.
                            NarrationFileAdapter.promiseLoad(context, gadgets) { progress: Transfer<Progress> ->
                                composer.compose(progress.data)?.also { reporter.report(Transfer(progress, it)) }
                            }
                            .succeeded {

                                // The GL background receives the shared duration holder, the
                                // narration audio and the play controller, tying playback to this
                                // layer.
                                appendLayer(
                                        GLSolidColorLayer(id, content.size.x, content.size.y, content,
                                                this@DrawnClip.durationObservable,
                                                (it.value as AudioFileAdapter),
                                                playController))

                                // Segment two covers the drawn ink, which goes through
                                // drawController so it can be edited on the page.
                                composer.next(2)

                                return@succeeded promiseAppendDrawnLayer(
                                        context,
                                        drawController,
                                        this,
                                        fun(progress: Transfer<Progress>) {
                                            composer.compose(progress.data)?.also { reporter.report(Transfer(progress, it)) }
                                        }
                                )
                                .get(it)
                            }
                            .succeeded {
                                // The text layer is appended after the ink so it draws above the
                                // drawing.
                                return@succeeded defer {
                                    appendLayer(
                                            GLTextLayer(
                                                    TextGadget.getCanvasSize(content.size),
                                                    gadgets.text as TextLayerContent,
                                                    TextGadget.TRANSLUCENT_BACKGROUND_COLOR))
                                }
                            }
                            .succeeded {
                                // The annotation layer is appended last, on top of everything,
                                // through annotationController.
                                composer.next(3)

                                return@succeeded promiseAppendAnnotationLayer(
                                        context,
                                        annotationController,
                                        this,
                                        fun(progress: Transfer<Progress>) {
                                            composer.compose(progress.data)?.also { reporter.report(Transfer(progress, it)) }
                                        }
                                ).get(it)
                            }
                            .succeeded {
                                // The composer itself is the UILayerHolder handed back to the flip
                                // page.
                                return@succeeded deferSuccess<UILayerHolder<GLSprite>>(this)
                            }
                            .get(it)
                        }
                    }
                }
            }
        }
    }

    override fun copy(): Clip {
        // Keeps the same id, while author, content and gadgets are each copied through their
        // copy() methods.
        return DrawnClip(id, clipLeft, clipTop, durationUs, author?.copy(), content.copy(),
                gadgets.copy())
                .also {
                    // documentPageTag is not a constructor parameter, so it has to be set after
                    // construction.
                    it.documentPageTag = documentPageTag
                }
    }

    override fun reId(): Clip {
        // Same as copy except that it uses a fresh random UUID, so the result is a separate clip
        // with identical content.
        return DrawnClip(UUID.randomUUID().toString(), clipLeft, clipTop, durationUs,
                author?.copy(), content.copy(), gadgets.copy())
                .also {
                    it.documentPageTag = documentPageTag
                }
    }

    /**
     * The write order must match the read order in createFromParcel exactly; with a null dest
     * nothing is written.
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
        // temporaryDocumentPageTag is a holder, so its current value is written and may be null.
        dest?.writeParcelable(temporaryDocumentPageTag.get(), 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DrawnClip> = object : Parcelable.Creator<DrawnClip>
        {
            override fun createFromParcel(source: Parcel?): DrawnClip? {
                // A null source yields null instead of a clip.
                if (source == null) {
                    return null
                }
                // id, content and gadgets are asserted non-null, so a parcel missing any of them
                // throws; author and both page tags may be null.
                val id = source.readString()!!
                val left = source.readFloat()
                val top = source.readFloat()
                val durationUs = source.readLong()
                val author: UserTag? = source.readParcelable(UserTag::class.java.classLoader)
                val content: ColorContent = source.readParcelable(ColorContent::class.java.classLoader)!!
                val gadgets: Gadgets = source.readParcelable(Gadgets::class.java.classLoader)!!
                val documentPageTag: DocumentPageTag? = source.readParcelable(DocumentPageTag::class.java.classLoader)
                val temporaryDocumentPageTag: DocumentPageTag? = source.readParcelable(DocumentPageTag::class.java.classLoader)
                // Both page tags are restored after construction, the temporary one through its
                // holder's set.
                return DrawnClip(id, left, top, durationUs, author, content, gadgets).also {
                    it.documentPageTag = documentPageTag
                    it.temporaryDocumentPageTag.set(temporaryDocumentPageTag)
                }
            }

            // Returns an array of the requested size filled with nulls, as Parcelable.Creator
            // requires.
            override fun newArray(size: Int): Array<DrawnClip?>? = arrayOfNulls<DrawnClip>(size)
        }
    }
}
