/*
 * Models a clip that shows one page of a PDF asset, with a drawn ink gadget, a text gadget and an
 * annotation ink layer over it. It assembles the same kinds of layers in three ways, each as a
 * promise chain that appends to one composer. Thumbnails go to a canvas LayerComposer, exports to
 * a RasterizeLayerComposer, and the flip-page viewer to a GL LayerComposer. The duration sits in a
 * DurationObservable that is also handed to the GL page layer. writeToParcel writes fields in a
 * fixed order that CREATOR must read back in the same order.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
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
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.gl.layers.GLPdfPageLayer
import tv.dratenix.rendering.gl.layers.GLTextLayer
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.audio.AudioFileAdapter
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.InstantImageLayer
import tv.dratenix.rendering.layers.InstantInkLayer
import tv.dratenix.rendering.layers.Layer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.rendering.layers.PdfPageLayer
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.layers.RasterizeLayerComposer
import tv.dratenix.rendering.layers.TextLayer
import tv.dratenix.rendering.layers.UILayerHolder
import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.CenterAndScale
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress
import tv.dratenix.utils.ProgressComposer
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

/**
 * The PDF page itself comes from content.asset and content.pageIndex, while the overlays come from
 * gadgets.
 */
class PdfClip : BaseClip<PdfContent> {
    constructor (
        author: UserTag?,
        content: PdfContent,
        gadgets: Gadgets
    ) : super (
        author,
        content,
        gadgets
    ) {
        // A newly created clip starts at Clip.DEFAULT_DURATION_US; only the restoring constructor
        // takes an explicit duration.
        durationObservable = DurationObservable(Clip.DEFAULT_DURATION_US)
    }
    /**
     * Restoring constructor, used by copy, reId and CREATOR, which keeps the given id, position
     * and duration.
     */
    constructor (
        id: String,
        clipLeft: Float,
        clipTop: Float,
        durationUs: Long,
        author: UserTag?,
        content: PdfContent,
        gadgets: Gadgets
    ) : super (
        id,
        clipLeft,
        clipTop,
        author,
        content,
        gadgets
    ) {
        durationObservable = DurationObservable(durationUs)
    }

    override val type: Clip.Type
        get() = Clip.Type.PDF

    /**
     * Each candidate is tried in turn: a null from proofreadTitle on the asset description falls
     * to the text gadget, and a null there falls to the localized R.string.pdf.
     */
    override fun makeTitle (context: Context): String = Clip.proofreadTitle(content.asset?.description)
        ?: Clip.proofreadTitle(gadgets.text.text) ?: context.getString(R.string.pdf)

    /**
     * Passed by reference into GLPdfPageLayer, so duration changes made through durationUs reach
     * that layer's observable.
     */
    internal val durationObservable: DurationObservable
    override var durationUs: Long
        get() = durationObservable.durationUs
        set(value) {
            // Writing the same value again neither updates the observable nor marks the clip
            // dirty.
            if (durationObservable.durationUs != value) {
                durationObservable.durationUs = value
                // With no dirtyState attached, the change is still stored but nothing is flagged.
                dirtyState?.setDirty()
            }
        }
    override fun fixDurationUs (value: Long) {
    }
    /**
     * Built fresh on every read, so it always spans 0 to the current durationUs.
     */
    override val playbackRange: PlaybackRange
        get() = PlaybackRange(
            0,
            durationUs
        )

    override val emptyBackgroundColor = -0x1
    override val notHaveAlpha = true

    /**
     * Layers are appended in this order: page thumbnail, drawn ink, text, then annotation only
     * when withAnnotation is true.
     */
    override fun promiseGetThumbnailLayer (
        context: Context,
        size: ThumbnailSize,
        overwriteDrawnDataSet: InkObjectDataSet?,
        withAnnotation: Boolean
    ): Promise<LayerComposer<CanvasProxy>> = promiseWhen {
        // Pushed onto the chain's scope; the later steps read the composer back from it.value and
        // cast it, so each step must resolve with the composer.
        val composer = it.scope.push(LayerComposer<CanvasProxy>())

        (content.asset ?: throw FileNotFoundException()).let { asset ->
            (context.drateNixApp.userSession ?: throw SignedOutException()).promiseGetAssetThumbnail(asset, content.pageIndex, size, null) {
            }
        }.succeeded { params ->
            defer {
                // The thumbnail call must resolve with a BitmapAndOrientation; any other value
                // fails the cast inside the chain.
                val bitmapAndOrientation = params.value as BitmapAndOrientation
                composer.appendLayer(InstantImageLayer(bitmapAndOrientation, null) as Layer<CanvasProxy>)
            }
        }.get(it)

    }.succeeded {
        // overwriteDrawnDataSet is passed straight through, so the caller decides which ink data
        // the drawn layer uses.
        promiseAppendDrawnThumbnailLayer(context, size, overwriteDrawnDataSet, it.value as LayerComposer<CanvasProxy>).get(it)

    }.succeeded {
        defer {
            (it.value as LayerComposer<CanvasProxy>).appendLayer(TextLayer(TextGadget.getCanvasSize(content.size), gadgets.text, TextGadget.TRANSLUCENT_BACKGROUND_COLOR) as Layer<CanvasProxy>)
        }
    }.succeeded { params ->
        if (withAnnotation) {
            // Annotation ink is appended only on request, after the text layer.
            promiseAppendAnnotationThumbnailLayer(context, size, params.value as LayerComposer<CanvasProxy>).get(params)
        } else {
            // Skipping annotations still forwards the same params, so the chain resolves with the
            // composer either way.
            params.asDeferred()
        }
    }

    /**
     * Export stacks the rasterized PDF page, the extension-layer ink, the text layer and, if
     * non-empty, the annotation ink, and resolves with composer.rasterizeLayer.
     */
    override fun promiseGetExportLayer (context: Context): Promise<Layer<CanvasProxy>> = promiseWhen {
        val userSessionCore = context.drateNixApp.userSessionCore
        // A missing session core fails the promise with SignedOutException rather than throwing.
        if (userSessionCore == null) {
            deferFail(SignedOutException())
        } else {
            // Owned by the chain's scope, like the thumbnail composer.
            val composer = it.scope.push(RasterizeLayerComposer())
            // A second sign-out check, because the asset file comes from userSession while the ink
            // comes from userSessionCore.
            val userSession = context.drateNixApp.userSession ?: throw SignedOutException()

            promiseWhen { whenParams ->
                val asset = content.asset ?: throw FileNotFoundException()
                userSession.promiseGetAssetFile(asset) {
                }.succeeded { pdfFile ->
                    defer {
                        // The page is rendered from the local PDF file at content.pageIndex.
                        composer.appendRasterizeLayer(PdfPageLayer(
                            pdfFile.value as File,
                            content.pageIndex
                        ) as Layer<CanvasProxy>)
                    }
                }.get(whenParams)
            }.succeeded { params ->
                userSessionCore.promiseGetInkObjectFullDataSet(
                    contentWidth,
                    contentHeight,
                    gadgets.drawn,
                    documentPageTag,
                    DocumentAttachmentLayerType.EXTENSION_LAYER
                ) {
                }.succeeded {
                    // Unlike the annotation step, the extension-layer ink is appended even when
                    // its data set is empty.
                    defer {
                        // The data set is sized to contentWidth by contentHeight, the same size
                        // the ink was requested at.
                        composer.appendRasterizeLayer(InstantInkLayer(contentWidth, contentHeight, it.value as InkObjectDataSet) as Layer<CanvasProxy>)
                    }
                }.get(params)
            }.succeeded {
                defer {
                    // The text goes through appendLayer, while the page and the ink layers go
                    // through appendRasterizeLayer.
                    composer.appendLayer(TextLayer(TextGadget.getCanvasSize(content.size), gadgets.text, TextGadget.TRANSLUCENT_BACKGROUND_COLOR) as Layer<CanvasProxy>)
                }
            }.succeeded { params ->
                defer {
                    // The annotation ink is fetched with the same size and documentPageTag as the
                    // drawn ink, but from ANNOTATION_LAYER.
                    userSessionCore.promiseGetInkObjectFullDataSet(
                        contentWidth,
                        contentHeight,
                        gadgets.annotation,
                        documentPageTag,
                        DocumentAttachmentLayerType.ANNOTATION_LAYER
                    ) {
                    }.succeeded {
                        defer {
                            // An empty annotation data set adds no layer at all.
                            if (!(it.value as InkObjectDataSet).isEmpty()) {
                                composer.appendRasterizeLayer(InstantInkLayer(contentWidth, contentHeight, it.value as InkObjectDataSet) as Layer<CanvasProxy>)
                            }
                        }
                    }.get(params)
                }
            }.succeeded {
                // The chain resolves with the composer's rasterized layer, not with the composer.
                deferSuccess(composer.rasterizeLayer)
            }.get(it)
        }
    }

    /**
     * Returns an adapter that exposes this clip to the flip-page view; its zoom members only
     * forward to zoomAdapter.
     */
    override fun createFlipPageSource (
        context: Context,
        playController: PlayController,
        drawController: DrawController,
        annotationController: DrawController,
        zoomAdapter: ClipZoomAdapter
    ): FlipPageSource<GLSprite> = object : FlipPageSource<GLSprite> {
        // Qualified with this@PdfClip because it runs inside the anonymous object.
        override fun getId(): String?
                = this@PdfClip.id
        override fun getContentWidth(): Float
                = content.size.x
        override fun getContentHeight(): Float
                = content.size.y

        override fun getRequestedZoom(): CenterAndScale?
                = zoomAdapter.requestedZoom
        override fun registerZoomRequestObserver (observer: FlipPageSource.ZoomRequestObserver) {
            zoomAdapter.registerZoomRequestObserver(observer)
        }
        override fun unregisterZoomRequestObserver (observer: FlipPageSource.ZoomRequestObserver) {
            zoomAdapter.unregisterZoomRequestObserver(observer)
        }
        override fun isZoomSubscribed(): Boolean
                = zoomAdapter.isSubscribed
        override fun notifyZoom (value: CenterAndScale) {
            zoomAdapter.notifyZoom(value)
        }

        // Returns the clip's contentGeneration unchanged.
        override fun getGeneration(): Int
                = contentGeneration
        // Delegates to the clip-level promiseGetImage with null as the third argument and forwards
        // each progress report; exchange(null) replaces the result so the promise fits
        // Promise<Void>.
        override fun promiseGetImage (requestLevel: MipmapLevel, progress: ProgressReporter<MipmapProgress>): Promise<Void> = promiseGetImage(
            context,
            requestLevel,
            null,
            { progress.report(it) }
        ).exchange(null)

        // UI layers are appended in this order: GL PDF page with narration, drawn ink, text, then
        // annotation ink.
        override fun promiseGetUILayer (reporter: ProgressReporter<Transfer<Progress>>): Promise<UILayerHolder<GLSprite>> = promiseWhen {
            val composer = it.scope.push(LayerComposer<GLSprite>())
            // Four stages, each opened with next(1) to next(4): asset file, narration audio, drawn
            // layer and annotation layer; the text step reports nothing.
            val progressComposer = ProgressComposer(4)
            val userSession = context.drateNixApp.userSession ?: throw SignedOutException()

            promiseWhen { whenParams ->
                (content.asset ?: throw FileNotFoundException()).let { asset ->
                    progressComposer.next(1)
                    // When compose returns null, that transfer update is not reported.
                    userSession.promiseGetAssetFile(asset) { p ->
                        progressComposer.compose(p.data)?.let { reporter.report(Transfer(p, it)) }
                    }
                }.succeeded { pdfFile ->
                    progressComposer.next(2)
                    // Narration is loaded only after the PDF file has arrived, since
                    // GLPdfPageLayer needs both.
                    NarrationFileAdapter.promiseLoad(
                        context,
                        gadgets
                    ) { p ->
                        progressComposer.compose(p.data)?.let { reporter.report(Transfer(p, it)) }
                    }.succeeded { audioFile ->
                        defer {
                            // The page layer gets the shared durationObservable and the
                            // playController, along with the file, the page index and the
                            // narration audio.
                            composer.appendLayer((
                                    GLPdfPageLayer(
                                        id,
                                        pdfFile.value as File,
                                        content.pageIndex,
                                        durationObservable,
                                        audioFile.value as AudioFileAdapter,
                                        playController
                                    )
                                    ) as Layer<GLSprite>)
                        }
                    }.get(whenParams)
                }.get(whenParams)
            }.succeeded { params ->
                progressComposer.next(3)
                // drawController is handed to the drawn layer, which is appended after the page
                // layer.
                promiseAppendDrawnLayer(context, drawController, composer) { p ->
                    progressComposer.compose(p.data)?.let { reporter.report(Transfer(p, it)) }
                }.get(params)
            }.succeeded {
                defer {
                    // Same text gadget and translucent background as the thumbnail and export text
                    // layers, but on the GL layer type.
                    composer.appendLayer((
                            GLTextLayer(
                                TextGadget.getCanvasSize(content.size),
                                gadgets.text,
                                TextGadget.TRANSLUCENT_BACKGROUND_COLOR
                            )
                            ) as Layer<GLSprite>)
                }
            }.succeeded { params ->
                progressComposer.next(4)
                // annotationController is kept apart from drawController, so annotation ink has
                // its own controller.
                promiseAppendAnnotationLayer(context, annotationController, composer) { p ->
                    progressComposer.compose(p.data)?.let { reporter.report(Transfer(p, it)) }
                }.get(params)
            }.succeeded {
                // The composer itself is the UILayerHolder returned to the viewer.
                deferSuccess<UILayerHolder<GLSprite>>(composer)
            }.get(it)
        }
    }

    /**
     * Keeps the same id; author, content and gadgets are copied, but documentPageTag is assigned
     * as the same object.
     */
    override fun copy (): Clip = PdfClip(
        id,
        clipLeft,
        clipTop,
        durationUs,
        author?.copy(),
        content.copy(),
        gadgets.copy()
    ).also {
        // temporaryDocumentPageTag is not carried over, here or in reId.
        it.documentPageTag = documentPageTag
    }
    /**
     * Same as copy except that the clip gets a new random UUID as its id.
     */
    override fun reId (): Clip = PdfClip(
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

    override fun describeContents (): Int =
        0
    /**
     * Write order must match the read order in createFromParcel; a null dest writes nothing.
     */
    override fun writeToParcel (dest: Parcel?, flags: Int) {
        dest?.writeString(id)
        dest?.writeFloat(clipLeft)
        dest?.writeFloat(clipTop)
        dest?.writeLong(durationUs)
        dest?.writeParcelable(author, 0)
        dest?.writeParcelable(content, 0)
        dest?.writeParcelable(gadgets, 0)
        dest?.writeParcelable(documentPageTag, 0)
        // Writes the current value held by temporaryDocumentPageTag, which may be null.
        dest?.writeParcelable(temporaryDocumentPageTag.get(), 0)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<PdfClip> = object : Parcelable.Creator<PdfClip> {
            // A null parcel yields null; a missing id, content or gadgets throws through !!, while
            // author and both page tags may be null.
            override fun createFromParcel (source: Parcel?): PdfClip? = source?.let {
                PdfClip(
                    it.readString()!!,
                    it.readFloat(),
                    it.readFloat(),
                    it.readLong(),
                    it.readParcelable<UserTag>(UserTag::class.java.classLoader),
                    it.readParcelable<PdfContent>(PdfContent::class.java.classLoader)!!,
                    it.readParcelable<Gadgets>(Gadgets::class.java.classLoader)!!
                ).also { clip ->
                    clip.documentPageTag = it.readParcelable<DocumentPageTag>(DocumentPageTag::class.java.classLoader)
                    // Read last, matching the last value written by writeToParcel.
                    clip.temporaryDocumentPageTag.set(it.readParcelable<DocumentPageTag>(DocumentPageTag::class.java.classLoader))
                }
            }

            // Every array slot starts as null.
            override fun newArray (size: Int): Array<PdfClip?> = arrayOfNulls(size)
        }
    }
}
