/*
 * MapClip is a clip whose content is a map, with position, author, gadgets and a duration held in
 * one DurationObservable. Thumbnails are built as a chain of promise steps, each adding layers to
 * the previous step's composer. Export layers and flip page sources are built by helper classes
 * that receive this clip. Copies come from copy, which keeps the id, and reId, which gives a new
 * random UUID. writeToParcel and CREATOR must read and write fields in the same order.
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

class MapClip : BaseClip<MapContent> {

    /**
     * The same instance is handed to the image and solid-color GL layers built for this clip, so
     * those layers and the clip share one duration object.
     */
    internal val durationObservable: DurationObservable

    /**
     * Full constructor used by copy, reId and CREATOR, where the id and duration already exist.
     */
    constructor(
            id: String,
            left: Float,
            top: Float,
            durationUs: Long,
            author: UserTag?,
            content: MapContent,
            gadgets: Gadgets
    ) : super(id, left, top, author, content, gadgets) {
        this.durationObservable = DurationObservable(durationUs)
    }

    /**
     * Constructor for a new clip: the base class supplies the id and the duration starts at
     * Clip.DEFAULT_DURATION_US.
     */
    constructor(
            author: UserTag?,
            content: MapContent,
            gadgets: Gadgets
    ) : super(author, content, gadgets) {
        this.durationObservable = DurationObservable(Clip.DEFAULT_DURATION_US)
    }

    override val type: Clip.Type
        get() = Clip.Type.MAP

    override fun makeTitle(context: Context): String {
        // Falls back to the localized map string whenever proofreadTitle returns null for the
        // gadget text.
        return Clip.proofreadTitle(this.gadgets.text.text) ?: context.getString(R.string.map)
    }

    override fun fixDurationUs(value: Long) {
        // NOP
    }

    override var durationUs: Long
        get() = this.durationObservable.durationUs
        set(value) {
            // Stores the value and marks dirty only on a real change, so setting the current
            // duration again does not flag the clip; with a null dirtyState the value is still
            // stored.
            if (this.durationObservable.durationUs != value) {
                this.durationObservable.durationUs = value
                this.dirtyState?.setDirty()
            }
        }

    /**
     * Always starts at zero and ends at the current duration, e.g. a duration of 5,000,000 µs
     * gives the range 0 to 5,000,000.
     */
    override val playbackRange: PlaybackRange
        get() = PlaybackRange(0L, this.durationUs)

    override fun promiseGetThumbnailLayer(context: Context,
                                          size: ThumbnailSize,
                                          overwriteDrawnDataSet: InkObjectDataSet?,
                                          withAnnotation: Boolean): Promise<LayerComposer<CanvasProxy>> {
        // Steps run in order: the map image (or its icon) at the thumbnail size, then add drawn
        // ink, gadgets, and annotations only when requested. Each step adds a layer to the result
        // of the one before.
        return promiseWhen(ThumbnailLayerBuilder(this, context, size)).succeeded {
            promiseAppendDrawnThumbnailLayer(context, size, overwriteDrawnDataSet, it.value).get(it)
        }.succeeded(ThumbnailTextCallback(this)).succeeded {
            if (withAnnotation) {
                promiseAppendAnnotationThumbnailLayer(context, size, it.value).get(it)
            } else {
                // Without annotations, the composer from the text step passes through unchanged.
                it.asDeferred()
            }
        }
    }

    override fun promiseGetExportLayer(context: Context): Promise<Layer<CanvasProxy>> {
        return promiseWhen(ExportLayerLoader(this, context))
    }

    override fun createFlipPageSource(context: Context,
                                      playController: PlayController,
                                      drawController: DrawController,
                                      annotationController: DrawController,
                                      zoomAdapter: ClipZoomAdapter): FlipPageSource<GLSprite> {
        return MapClipFlipPageSource(this, zoomAdapter, context, playController, drawController, annotationController)
    }

    override fun copy(): Clip {
        // The author, content and gadgets are copied through their own copy methods, while
        // documentPageTag is assigned by reference; temporaryDocumentPageTag is not set on the
        // copy.
        return MapClip(this.id, this.clipLeft, this.clipTop, this.durationUs, this.author?.copy(), this.content.copy(), this.gadgets.copy()).also {
            it.documentPageTag = this.documentPageTag
        }
    }

    override fun reId(): Clip {
        // Same as copy except for a fresh random UUID, so the result carries its own identity.
        return MapClip(UUID.randomUUID().toString(), this.clipLeft, this.clipTop, this.durationUs, this.author?.copy(), this.content.copy(), this.gadgets.copy()).also {
            it.documentPageTag = this.documentPageTag
        }
    }

    /**
     * Write order must match the read order in CREATOR exactly; with a null dest nothing is
     * written.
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
        // The current value of temporaryDocumentPageTag is written last, after documentPageTag, as
        // CREATOR expects.
        dest?.writeParcelable(this.temporaryDocumentPageTag.get(), 0)
    }

    override fun describeContents(): Int {
        // No special contents such as file descriptors are reported.
        return 0
    }

    override val emptyBackgroundColor: Int get() {
        return Color.WHITE
    }

    override val notHaveAlpha: Boolean get() {
        return true
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<MapClip> = object : Parcelable.Creator<MapClip> {
            override fun createFromParcel(source: Parcel?): MapClip? {
                // A null parcel yields null instead of a clip.
                if (source == null) return null
                // Fields are read in the order writeToParcel wrote them; id, content and gadgets
                // are forced non-null with !!, so a parcel missing one throws
                // NullPointerException, while author may be null.
                val clip = MapClip(
                        source.readString()!!, // id
                        source.readFloat(), // clipLeft
                        source.readFloat(), // clipTop
                        source.readLong(), // duration
                        source.readParcelable(UserTag::class.java.classLoader), // author
                        source.readParcelable(MapContent::class.java.classLoader)!!, // content
                        source.readParcelable(Gadgets::class.java.classLoader)!! // gadgets
                )
                // The two page tags are read after construction because the constructor does not
                // accept them.
                clip.documentPageTag = source.readParcelable(DocumentPageTag::class.java.classLoader)
                clip.temporaryDocumentPageTag.set(source.readParcelable(DocumentPageTag::class.java.classLoader))
                return clip
            }

            override fun newArray(size: Int): Array<MapClip?> {
                return arrayOfNulls(size)
            }
        }
    }
}
