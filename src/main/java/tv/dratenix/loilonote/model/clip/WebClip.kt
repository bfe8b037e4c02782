/*
 * Models a clip whose content is a WebContent. Its duration is user-adjustable and held in a
 * DurationObservable rather than derived from media. Thumbnails come from a promise chain of base,
 * drawn-ink, text and optional annotation layers, while export and flip-page rendering are handed
 * to helper classes. Copies deep-copy author, content and gadgets. Parcel writes and reads must
 * follow the same fixed field order.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.media.PlaybackRange
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.Layer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.views.FlipPageSource

class WebClip : BaseClip<WebContent> {

    /**
     * Backs durationUs and is internal, so other classes in this module can reach the same
     * instance.
     */
    internal val durationObservable: DurationObservable

    constructor(author: UserTag?, content: WebContent, gadgets: Gadgets) : super(author, content, gadgets) {
        // New clips start at Clip.DEFAULT_DURATION_US; the second constructor restores a stored
        // duration instead.
        durationObservable = DurationObservable(Clip.DEFAULT_DURATION_US)
    }

    constructor(id: String, left: Float, top: Float, durationUs: Long, author: UserTag?, content: WebContent, gadgets: Gadgets) : super(id, left, top, author, content, gadgets) {
        durationObservable = DurationObservable(durationUs)
    }

    override val emptyBackgroundColor: Int
        get() = Color.WHITE

    override val notHaveAlpha: Boolean
        get() = true  // webはalpha値を持ってないという前提で描画

    override val type: Clip.Type
        get() = Clip.Type.WEB

    /**
     * Tries the asset description, then the gadget text, then the localized "web" string, moving
     * on whenever proofreadTitle returns null.
     */
    override fun makeTitle(context: Context): String {
        return Clip.proofreadTitle(content.asset?.description)
                ?: Clip.proofreadTitle(gadgets.text.text)
                ?: context.getString(R.string.web)
    }

    override var durationUs: Long
        get() = durationObservable.durationUs
        set(value) {
            // Only an actual change marks the clip dirty, so assigning the current value again
            // flags nothing. When dirtyState is null, nothing is flagged either.
            if (durationObservable.durationUs != value) {
                durationObservable.durationUs = value
                dirtyState?.setDirty()
            }
        }

    override fun fixDurationUs(value: Long) {

    }

    /**
     * Always spans the whole clip from 0 to durationUs; for example, a five-second clip gives 0 to
     * 5_000_000.
     */
    override val playbackRange: PlaybackRange
        get() = PlaybackRange(0, durationUs)

    /**
     * Each step receives the previous composer as params.value. When withAnnotation is false, the
     * last step passes params through untouched.
     */
    override fun promiseGetThumbnailLayer(context: Context, size: ThumbnailSize, overwriteDrawnDataSet: InkObjectDataSet?, withAnnotation: Boolean): Promise<LayerComposer<CanvasProxy>> {
        return promiseWhen(ThumbnailLayerFactory(this, context, size))
                .succeeded { params -> promiseAppendDrawnThumbnailLayer(context, size, overwriteDrawnDataSet, params.value).get(params) }
                .succeeded(ThumbnailTextLayerCallback(this))
                .succeeded { params -> if (withAnnotation) promiseAppendAnnotationThumbnailLayer(context, size, params.value).get(params) else params.asDeferred() }
    }

    override fun promiseGetExportLayer(context: Context): Promise<Layer<CanvasProxy>> {
        return promiseWhen(ExportLayerFunction(this, context))
    }

    override fun createFlipPageSource(context: Context, playController: PlayController, drawController: DrawController, annotationController: DrawController, zoomAdapter: ClipZoomAdapter): FlipPageSource<GLSprite> {
        return WebClipFlipPageSource(this, zoomAdapter, context, playController, drawController, annotationController)
    }

    override fun copy(): Clip {
        // Keeps the same id and copies author, content and gadgets through their own copy();
        // documentPageTag is assigned rather than copied.
        val v = WebClip(id, clipLeft, clipTop, this.durationUs, author?.copy(), content.copy(), gadgets.copy())
        v.documentPageTag = this.documentPageTag
        return v
    }

    override fun reId(): Clip {
        // Same as copy() but with a fresh random UUID, so the result has a new identity.
        val v = WebClip(UUID.randomUUID().toString(), clipLeft, clipTop, this.durationUs, author?.copy(), content.copy(), gadgets.copy())
        v.documentPageTag = this.documentPageTag
        return v
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // This write order must match the read order in createFromParcel. A null dest writes
        // nothing.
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
        val CREATOR: Parcelable.Creator<WebClip> = object : Parcelable.Creator<WebClip> {
            override fun createFromParcel(source: Parcel?): WebClip? {
                return source?.let {
                    // Reads id, left, top, duration, author, content and gadgets, then both page
                    // tags, in write order; a null source yields null.
                    WebClip(source.readString(), source.readFloat(), source.readFloat(), source.readLong(),
                            source.readParcelable(UserTag::class.java.classLoader),
                            source.readParcelable(VideoContent::class.java.classLoader),
                            source.readParcelable(Gadgets::class.java.classLoader)).apply {
                        this.documentPageTag = source.readParcelable(DocumentPageTag::class.java.classLoader)
                        this.temporaryDocumentPageTag.set(source.readParcelable(DocumentPageTag::class.java.classLoader))
                    }
                }
            }

            override fun newArray(size: Int): Array<WebClip?>? {
                return arrayOfNulls(size)
            }
        }
    }

}
