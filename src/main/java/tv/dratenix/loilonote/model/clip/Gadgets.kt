/*
 * Holds one clip's required text gadget and up to five optional gadgets: drawn, annotation,
 * narration, transition and bgm. Replacing an optional gadget marks the shared dirtyState, and
 * narration changes are announced to registered observers. Only the drawn, annotation, narration
 * and bgm gadgets supply assets for counting and listing. The parcel methods write and read the
 * six gadgets in one fixed order, which both sides must keep.
 */
package tv.dratenix.loilonote.model.clip

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.DirtyState
import tv.dratenix.rendering.audio.AudioFile
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.ConcurrentObservable

class Gadgets(
    val text: TextGadget,
    drawn: DrawnGadget?,
    annotation: DrawnGadget?,
    narration: NarrationGadget?,
    transition: TransitionGadget?,
    bgm: BgmGadget?
) : Parcelable {
    constructor(text: TextGadget) : this(text, null, null, null, null, null)

    var drawnStoring = false

    /**
     * This setter marks dirty on every assignment, even of the same gadget, and does nothing while
     * dirtyState is null.
     */
    var drawn = drawn
        set(value) {
            field = value
            dirtyState?.setDirty()
        }

    var annotation = annotation
        set(value) {
            field = value
            dirtyState?.setDirty()
        }

    var narration = narration
        set(value) {
            // The equality check means that assigning an equal narration neither marks dirty nor
            // notifies observers.
            if (field != value) {
                field = value
                dirtyState?.setDirty()
                narrationObservable.notifyEach { it.onNarrationChanged(this) }
            }
        }

    /**
     * Observers are notified, but dirtyState is never touched, so a temporary narration is not
     * recorded as an edit.
     */
    var temporaryNarration: AudioFile? = null
        set(value) {
            LoiLog.d("set temporary narration $value")
            if (field != value) {
                field = value
                narrationObservable.notifyEach { it.onNarrationChanged(this) }
            }
        }

    var transition = transition
        set(value) {
            field = value
            dirtyState?.setDirty()
        }

    var bgm = bgm
        set(value) {
            field = value
            dirtyState?.setDirty()
        }

    fun countAssets(): Int {
        // For example, drawn and bgm with assets and annotation without one gives 2; the
        // transition gadget never counts.
        var ret = if (drawn?.asset == null) 0 else 1
        if (annotation?.asset != null) ret++
        if (narration?.asset != null) ret++
        if (bgm?.asset != null) ret++
        return ret
    }

    /**
     * The callback gets one call per present asset, in the order drawn, annotation, narration,
     * bgm, matching what countAssets counts.
     */
    fun listAssets(addToList: (AssetTag) -> Unit) {
        drawn?.asset?.let(addToList)
        annotation?.asset?.let(addToList)
        narration?.asset?.let(addToList)
        bgm?.asset?.let(addToList)
    }

    val hasAnnotationAsset: Boolean get() = annotation?.asset != null
    val hasNarrationAsset: Boolean get() = narration?.asset != null

    private val narrationObservable = ConcurrentObservable<GadgetObserver>()
    fun registerNarrationObserver(observer: GadgetObserver) {
        narrationObservable.registerObserver(observer)
    }

    /**
     * The same state is passed to text, so edits to the text gadget mark this state too.
     */
    var dirtyState: DirtyState? = null
        set(value) {
            field = value
            text.dirtyState = value
        }

    fun unregisterNarrationObserver(observer: GadgetObserver) {
        narrationObservable.unregisterObserver(observer)
    }

    /**
     * The new instance starts with null dirtyState, no observers, no temporaryNarration and
     * drawnStoring false.
     */
    fun copy(): Gadgets {
        return Gadgets(
            text.copy(),
            drawn?.copy(),
            annotation?.copy(),
            narration?.copy(),
            transition?.copy(),
            bgm?.copy()
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // Absent gadgets are written as null, so createFromParcel can read the same six slots back
        // in order.
        dest?.writeParcelable(text, 0)
        dest?.writeParcelable(drawn, 0)
        dest?.writeParcelable(annotation, 0)
        dest?.writeParcelable(narration, 0)
        dest?.writeParcelable(transition, 0)
        dest?.writeParcelable(bgm, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Gadgets> = object : Parcelable.Creator<Gadgets> {
            // A null source yields null, and text is forced non-null because the constructor
            // requires it.
            override fun createFromParcel(source: Parcel?): Gadgets? = source?.let {
                Gadgets(
                    source.readParcelable(TextGadget::class.java.classLoader)!!,
                    source.readParcelable(DrawnGadget::class.java.classLoader),
                    source.readParcelable(DrawnGadget::class.java.classLoader),
                    source.readParcelable(NarrationGadget::class.java.classLoader),
                    source.readParcelable(TransitionGadget::class.java.classLoader),
                    source.readParcelable(BgmGadget::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<Gadgets?> = arrayOfNulls(size)
        }
    }
}
