/*
 * VideoClip is a video page: it forwards playback range, mute, volume and in/out points to its
 * VideoContent, and builds layered renderings of the page for thumbnails, export and the flip-page
 * viewer. Each rendering chains promises in a fixed order: the video frame or player at the
 * bottom, then drawn ink, then the text gadget, then annotation ink, so each later layer stacks
 * above the earlier ones. Duration is held in this class and changes only through fixDurationUs,
 * which marks the shared dirtyState. writeToParcel and CREATOR must keep the same field order.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import java.io.FileNotFoundException
import java.util.UUID
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.DirtyState
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.session.promiseGetInkObjectFullDataSet
import tv.dratenix.loilonote.util.MediaUtil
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
import tv.dratenix.rendering.gl.layers.GLTextLayer
import tv.dratenix.rendering.gl.layers.GLVideoLayer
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
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.CenterAndScale
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress
import tv.dratenix.utils.ProgressComposer

class VideoClip : BaseClip<VideoContent>, MediaClip {
    override var playbackRange: PlaybackRange
        get() = content.playbackRange
        set(value) {
            content.playbackRange = value
        }

    override val type: Clip.Type
        get() = Clip.Type.VIDEO

    /**
     * Each candidate goes through Clip.proofreadTitle, and a null result falls through to the
     * next: first the asset description, then the text gadget's text, then the localized video
     * string.
     */
    override fun makeTitle(context: Context): String {
        return Clip.proofreadTitle(content.asset?.description)
                ?: Clip.proofreadTitle(gadgets.text.text)
                ?: context.getString(R.string.video)
    }

    /**
     * Assigned only by the two constructors and by fixDurationUs.
     */
    private var _durationUs: Long

    // The duration can only be changed through fixDurationUs.
    override var durationUs: Long
        get() = _durationUs
        set(value) {}

    /**
     * Only a real change touches dirtyState, so calling this again with the current duration
     * leaves the dirty flag as it was.
     */
    override fun fixDurationUs(value: Long) {
        if (_durationUs != value) {
            _durationUs = value
            dirtyState?.setDirty()
        }
    }

    override var dirtyState: DirtyState?
        get() = super.dirtyState
        set(value) {
            super.dirtyState = value
            // Content receives the same tracker, so the clip and its content always refer to one
            // DirtyState.
            content.dirtyState = value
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

    /**
     * Layers are appended in this order: the asset thumbnail image, the drawn ink
     * (overwriteDrawnDataSet is passed to that step), the text gadget on a translucent background
     * and, only when withAnnotation is true, the annotation layer.
     */
    override fun promiseGetThumbnailLayer(context: Context, size: ThumbnailSize, overwriteDrawnDataSet: InkObjectDataSet?, withAnnotation: Boolean): Promise<LayerComposer<CanvasProxy>> {
        return promiseWhen {
            val composer = it.scope.push(LayerComposer<CanvasProxy>())
            // A missing asset fails the whole chain before any layer is built. A missing session
            // does the same with SignedOutException.
            val asset = content.asset ?: throw FileNotFoundException()
            val userSession = context.getDrateNixApp().userSession ?: throw SignedOutException()
            userSession.promiseGetAssetThumbnail(asset, 0, size, null) { }.succeeded {
                defer {
                    composer.appendLayer(InstantImageLayer(it.value, null))
                }
            }.get(it)
        }.succeeded {
            // The next step reads the composer from it.value, so this step's result must be the
            // composer.
            val set = promiseAppendDrawnThumbnailLayer(context, size,
                    overwriteDrawnDataSet, it.value)
            set.get(it)
        }.succeeded {
            defer {
                val composer = it.value
                composer.appendLayer(TextLayer(TextGadget.getCanvasSize(content.size), gadgets.text,
                        TextGadget.TRANSLUCENT_BACKGROUND_COLOR))
            }
        }.succeeded {
            if (withAnnotation) {
                val composer = it.value
                val set = promiseAppendAnnotationThumbnailLayer(context, size, composer)
                set.get(it)
            } else {
                // With no annotation, the previous value is passed through unchanged.
                it.asDeferred()
            }
        }
    }

    /**
     * Flattens the page for export. The video frame at the in-point is rasterized first, then the
     * drawn ink (EXTENSION_LAYER). The text layer comes next, then the annotation ink
     * (ANNOTATION_LAYER). The chain resolves with composer.rasterizeLayer.
     */
    override fun promiseGetExportLayer(context: Context): Promise<Layer<CanvasProxy>> {
        return promiseWhen {
            // A missing core session becomes a failed promise through deferFail, while the check
            // just below throws. Both paths fail with SignedOutException.
            val userSessionCore = context.getDrateNixApp().userSessionCore ?: return@promiseWhen deferFail(
                    SignedOutException())
            val composer = it.scope.push(RasterizeLayerComposer())
            val userSession = context.getDrateNixApp().userSession ?: throw SignedOutException()
            promiseWhen {
                userSession.promiseGetAssetFile(content.asset
                        ?: throw FileNotFoundException()) { }.succeeded {
                    defer {
                        // The frame is taken at the playback in-point, so a trimmed clip exports
                        // its first visible frame. For example, an inPointUs of 2_000_000 gives
                        // the frame two seconds into the file.
                        val videoFile = MediaUtil.queryVideoInfo(it.value, content.playbackRange.inPointUs)
                        composer.appendRasterizeLayer(InstantImageLayer(
                                BitmapAndOrientation(videoFile.bitmap), null))
                    }
                }.get(it)
            }.succeeded {
                userSessionCore.promiseGetInkObjectFullDataSet(
                        contentWidth, contentHeight, gadgets.drawn, documentPageTag,
                        DocumentAttachmentLayerType.EXTENSION_LAYER) { }.succeeded {
                    defer {
                        composer.appendRasterizeLayer(InstantInkLayer(contentWidth, contentHeight,
                                it.value))
                    }
                }.get(it)
            }.succeeded {
                defer {
                    // The text is added with appendLayer rather than appendRasterizeLayer. Its
                    // position here puts it above the drawn ink and below the annotation.
                    composer.appendLayer(TextLayer(TextGadget.getCanvasSize(content.size), gadgets.text,
                            TextGadget.TRANSLUCENT_BACKGROUND_COLOR))
                }
            }.succeeded {
                defer {
                    userSessionCore.promiseGetInkObjectFullDataSet(
                            contentWidth, contentHeight, gadgets.annotation, documentPageTag,
                            DocumentAttachmentLayerType.ANNOTATION_LAYER) { }.succeeded {
                        defer {
                            composer.appendRasterizeLayer(InstantInkLayer(contentWidth, contentHeight,
                                    it.value))
                        }
                    }.get(it)
                }
            }.succeeded {
                // Runs only after all four steps have succeeded.
                deferSuccess(composer.rasterizeLayer)
            }.get(it)
        }
    }

    /**
     * Adapts this clip to the flip-page viewer. The id and size come from the clip, all zoom calls
     * go straight to zoomAdapter, and the generation is contentGeneration.
     */
    override fun createFlipPageSource(context: Context, playController: PlayController, drawController: DrawController, annotationController: DrawController, zoomAdapter: ClipZoomAdapter): FlipPageSource<GLSprite> {
        return object : FlipPageSource<GLSprite> {
            override fun getId(): String?
                    = this@VideoClip.id

            override fun getContentWidth()
                    = content.size.x

            override fun getContentHeight()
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

            override fun getGeneration(): Int
                    = contentGeneration

            override fun promiseGetImage(requestLevel: MipmapLevel, progress: ProgressReporter<MipmapProgress>): Promise<Void?> {
                // The third argument to the clip's promiseGetImage is null and progress is
                // forwarded as it arrives. exchange(null) drops the image result, so the caller
                // learns only when loading has finished.
                return this@VideoClip.promiseGetImage(context, requestLevel, null) {
                    progress.report(it)
                }.exchange(null)
            }

            override fun promiseGetUILayer(reporter: ProgressReporter<Transfer<Progress>>): Promise<UILayerHolder<GLSprite>> {
                return promiseWhen {
                    val composer = it.scope.push(LayerComposer<GLSprite>())
                    // The four stages are the asset file, narration, drawn ink and annotation.
                    // next(n) is called before each stage starts, so compose can map that stage's
                    // transfer data into overall progress. The text step has no stage because it
                    // loads nothing.
                    val progressComposer = ProgressComposer(4)
                    val userSession = context.getDrateNixApp().userSession ?: throw SignedOutException()
                    promiseWhen {
                        val asset = content.asset ?: throw FileNotFoundException()
                        progressComposer.next(1)
                        userSession.promiseGetAssetFile(asset) {
                            val progress = progressComposer.compose(it.data)
                            // A null from compose means there is nothing to report, so the
                            // transfer is skipped.
                            if (progress != null) {
                                reporter.report(Transfer(it, progress))
                            }
                        }.succeeded { videoFile ->
                            progressComposer.next(2)
                            // Narration is loaded only after the video file has arrived, because
                            // the video layer needs both.
                            NarrationFileAdapter.promiseLoad(context, gadgets) {
                                val progress = progressComposer.compose(it.data)
                                if (progress != null) {
                                    reporter.report(Transfer(it, progress))
                                }
                            }.succeeded {
                                defer {
                                    // The player layer gets playController, and the playback
                                    // controls act on this layer.
                                    composer.appendLayer(GLVideoLayer(id, videoFile.value,
                                            content, it.value, playController))
                                }
                            }.get(it)
                        }.get(it)
                    }.succeeded {
                        progressComposer.next(3)
                        // drawController is handed to the drawn layer, so live drawing on this
                        // page goes to that layer.
                        promiseAppendDrawnLayer(context, drawController,
                                composer) {
                            val progress = progressComposer.compose(it.data)
                            if (progress != null) {
                                reporter.report(Transfer(it, progress))
                            }
                        }.get(it)
                    }.succeeded {
                        defer {
                            composer.appendLayer(GLTextLayer(TextGadget.getCanvasSize(content.size), gadgets.text,
                                    TextGadget.TRANSLUCENT_BACKGROUND_COLOR))
                        }
                    }.succeeded {
                        progressComposer.next(4)
                        // The annotation layer gets its own controller, separate from the drawn
                        // ink, and sits on top of the stack.
                        promiseAppendAnnotationLayer(context, annotationController,
                                composer) {
                            val progress = progressComposer.compose(it.data)
                            if (progress != null) {
                                reporter.report(Transfer(it, progress))
                            }
                        }.get(it)
                    }.succeeded {
                        // The composer is itself the UILayerHolder handed back to the viewer.
                        deferSuccess<UILayerHolder<GLSprite>>(composer)
                    }.get(it)
                }
            }
        }
    }

    /**
     * Black fills any area the video does not cover.
     */
    override val emptyBackgroundColor: Int
        get() = Color.BLACK

    override val notHaveAlpha: Boolean
        get() = true

    /**
     * Keeps the same id and position, deep-copies the author, content and gadgets, and carries
     * over documentPageTag. temporaryDocumentPageTag is not copied.
     */
    override fun copy(): Clip {
        return VideoClip(this.id,
                this.clipLeft,
                this.clipTop,
                this.durationUs,
                this.author?.copy(),
                this.content.copy(),
                this.gadgets.copy()).also {
            it.documentPageTag = documentPageTag
        }
    }

    /**
     * Same as copy except the clip gets a fresh random UUID, so the result is a distinct clip with
     * identical content.
     */
    override fun reId(): Clip {
        return VideoClip(UUID.randomUUID().toString(),
                this.clipLeft,
                this.clipTop,
                this.durationUs,
                this.author?.copy(),
                this.content.copy(),
                this.gadgets.copy()).also {
            it.documentPageTag = documentPageTag
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Written in this order: id, left, top, duration, author, content, gadgets, documentPageTag,
     * temporaryDocumentPageTag. CREATOR reads them in the same order, so any change must be made
     * in both places. A null dest writes nothing.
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

    /**
     * The id and position are left to the base constructor. Only the duration is stored here.
     */
    constructor(durationUs: Long,
                author: UserTag?,
                content: VideoContent,
                gadgets: Gadgets) : super(author, content, gadgets) {
        this._durationUs = durationUs
    }

    /**
     * Used by copy, reId and CREATOR, where the id and position are already known.
     */
    constructor(id: String,
                left: Float,
                top: Float,
                durationUs: Long,
                author: UserTag?,
                content: VideoContent,
                gadgets: Gadgets) : super(id, left, top, author, content, gadgets) {
        this._durationUs = durationUs
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoClip> {
            override fun createFromParcel(source: Parcel?): VideoClip? {
                // A null parcel yields a null clip rather than an exception.
                if (source == null) {
                    return null
                }
                return VideoClip(source.readString(),
                        source.readFloat(),
                        source.readFloat(),
                        source.readLong(),
                        source.readParcelable(UserTag::class.java.classLoader),
                        source.readParcelable(VideoContent::class.java.classLoader),
                        source.readParcelable<Gadgets>(Gadgets::class.java.classLoader)).also {
                    // The two page tags are read after construction, in the same order
                    // writeToParcel wrote them.
                    it.documentPageTag = source.readParcelable(DocumentPageTag::class.java.classLoader)
                    it.temporaryDocumentPageTag.set(source.readParcelable(DocumentPageTag::class.java.classLoader))
                }
            }

            // The returned array is empty, with every slot null.
            override fun newArray(size: Int): Array<VideoClip?> {
                return arrayOfNulls(size)
            }
        }
    }
}
