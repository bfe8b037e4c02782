/*
 * Contract for playable clips: playback range, volume, system mute state, and setters for in and
 * out points.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.media.PlaybackRange
import tv.dratenix.media.Volume

interface MediaClip {
    var playbackRange: PlaybackRange
    var volume: Volume
    var isSystemMute: Boolean
    fun setInPointUs(value: Long)
    fun setOutPointUs(value: Long)
    fun applyCurrentToInPoint()
    fun applyCurrentToOutPoint()
}
