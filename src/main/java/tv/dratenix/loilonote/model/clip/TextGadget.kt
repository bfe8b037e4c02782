/*
 * Holds a text layer's style and content (color, horizontal and vertical alignment, font size,
 * text) behind a read-write lock so that renderers and editors can share one instance across
 * threads. Every mutation goes through the write lock, bumps a generation counter and marks the
 * optional dirty state, so readers can compare generations to spot changes. The companion builds
 * preset instances and restores instances from a Parcel. writeToParcel and CREATOR use the same
 * field order.
 */
package tv.dratenix.loilonote.model.clip

import android.graphics.Color
import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import tv.dratenix.loilonote.model.DirtyState
import tv.dratenix.rendering.layers.HorizontalAlignment
import tv.dratenix.rendering.layers.TextLayerContent
import tv.dratenix.rendering.layers.TextRenderer
import tv.dratenix.rendering.layers.VerticalAlignment

class TextGadget(
    private var _foreColor: Int,
    private var _hAlignment: HorizontalAlignment,
    private var _vAlignment: VerticalAlignment,
    private var _fontSize: Float = DEFAULT_FONT_SIZE,
    private var _text: String = ""
): TextLayerContent, Parcelable {
    /**
     * Optional owner notified on every mutation; when null, changes only bump the generation.
     */
    var dirtyState: DirtyState? = null

    private val lock = ReentrantReadWriteLock()

    /**
     * Starts at 0 for new and copied instances. Only a parcel round-trip carries an existing count
     * over.
     */
    private val _generation = AtomicInteger()
    override fun getGeneration(): Int {
            // The read lock lets many readers run at once but blocks while a setter holds the
            // write lock.
            lock.read { return _generation.get() }
        }

    override fun getForeColor(): Int {
            lock.read { return _foreColor }
        }
        fun setForeColor(value: Int) {
            // The value change, generation bump and dirty mark happen under one write lock. A
            // reader therefore sees either the old value with the old generation or the new value
            // with the new one.
            lock.write {
                _foreColor = value
                _generation.incrementAndGet()
                dirtyState?.setDirty()
            }
        }

    override fun getHAlignment(): HorizontalAlignment {
            lock.read { return _hAlignment }
        }
        fun setHAlignment(value: HorizontalAlignment) {
            lock.write {
                _hAlignment = value
                _generation.incrementAndGet()
                dirtyState?.setDirty()
            }
        }

    override fun getVAlignment(): VerticalAlignment {
            lock.read { return _vAlignment }
        }
        fun setVAlignment(value: VerticalAlignment) {
            lock.write {
                _vAlignment = value
                _generation.incrementAndGet()
                dirtyState?.setDirty()
            }
        }

    override fun getFontSize(): Float {
            lock.read { return _fontSize }
        }
        fun setFontSize(value: Float) {
            lock.write {
                _fontSize = value
                _generation.incrementAndGet()
                dirtyState?.setDirty()
            }
        }

    override fun getText(): String {
            lock.read { return _text }
        }
        fun setText(value: String) {
            lock.write {
                _text = value
                _generation.incrementAndGet()
                dirtyState?.setDirty()
            }
        }

    companion object {
        @JvmField val CREATOR = object: Parcelable.Creator<TextGadget> {
            override fun createFromParcel(src: Parcel?): TextGadget? = src?.run {
                // Alignments travel as enum ordinals, so reordering either enum changes how stored
                // parcels decode.
                TextGadget(
                    readInt(),
                    HorizontalAlignment.values().get(readInt()),
                    VerticalAlignment.values().get(readInt()),
                    readFloat(),
                    readString()
                ).also {
                    // Runs after the constructor has consumed the first five values, so this reads
                    // the generation that writeToParcel writes last.
                    it._generation.set(readInt())
                }
            }

            override fun newArray(size: Int): Array<out TextGadget?> = arrayOfNulls(size)
        }

        @JvmStatic fun getCanvasSize(contentSize: PointF): PointF
                = TextRenderer.getCanvasSize(contentSize)

        @JvmStatic fun textClipDefault(): TextGadget {
            return TextGadget(
                _foreColor = DEFAULT_TEXT_CLIP_FORE_COLOR,
                _hAlignment = HorizontalAlignment.LEFT,
                _vAlignment = VerticalAlignment.TOP
            )
        }

        @JvmStatic fun otherClipDefault(): TextGadget {
            return TextGadget(
                _foreColor = Color.WHITE,
                _hAlignment = HorizontalAlignment.CENTER,
                _vAlignment = VerticalAlignment.BOTTOM
            )
        }

        var DEFAULT_FONT_SIZE = 40f
            private set
        var DEFAULT_TEXT_CLIP_FORE_COLOR = Color.BLACK
            private set

        /**
         * Black with alpha 96 out of 255, about 38% opacity.
         */
        val TRANSLUCENT_BACKGROUND_COLOR = Color.argb(96, 0, 0, 0)
    }

    fun applyStyle(value: TextGadget) {
        lock.write {
            // Each value is read through the source's own locked getters while this instance holds
            // its write lock. Text is left unchanged, and the four style changes count as a single
            // generation bump.
            _fontSize = value.fontSize
            _hAlignment = value.hAlignment
            _vAlignment = value.vAlignment
            _foreColor = value.foreColor
            _generation.incrementAndGet()
            dirtyState?.setDirty()
        }
    }

    fun copy(): TextGadget {
        lock.read {
            // Gives a snapshot of the current fields; the copy has generation 0 and no dirty
            // state.
            return TextGadget(_foreColor, _hAlignment, _vAlignment, _fontSize, _text)
        }
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        lock.read { dest?.run {
            // The order must match the constructor argument order in CREATOR.createFromParcel.
            writeInt(_foreColor)
            writeInt(_hAlignment.ordinal)
            writeInt(_vAlignment.ordinal)
            writeFloat(_fontSize)
            writeString(_text)
            writeInt(_generation.get())
        } }
    }

    override fun describeContents(): Int = 0
}
