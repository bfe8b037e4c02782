package tv.dratenix.loilonote.editor

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import tv.dratenix.media.Volume

/**
 * Shows whether a media clip's sound is muted; a tap asks the listener for the opposite, keeping the
 * level. The owner applies the new volume to the clip and sets it back here.
 */
class VolumeButton : ImageButton {
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var volumeChangedListener: ((Volume) -> Unit)? = null

    var volume: Volume = Volume(false, 1f)
        set(value) {
            field = value
            setImageResource(if (value.isMute) android.R.drawable.ic_lock_silent_mode
                    else android.R.drawable.ic_lock_silent_mode_off)
        }

    init {
        // The self-assignment runs the setter, so the icon matches the default unmuted volume from
        // the start.
        volume = volume
        setOnClickListener {
            // Only asks for the flipped mute state at the same level; the icon changes only once
            // the owner sets the volume back.
            volumeChangedListener?.invoke(Volume(!volume.isMute, volume.value))
        }
    }

    /**
     * Named changeVolume on the JVM, because setVolume would clash with the volume property's own
     * setter.
     */
    @JvmName("changeVolume") fun setVolume(volume: Volume) {
        this.volume = volume
    }

    fun setVolumeChangedListener(listener: ((Volume) -> Unit)?) {
        volumeChangedListener = listener
    }
}
