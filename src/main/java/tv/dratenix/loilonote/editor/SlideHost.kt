package tv.dratenix.loilonote.editor

import tv.dratenix.loilonote.model.clip.Slide

/**
 * A page that shows a slide of clips: the tools and the thumbnail strip beside it read its slide
 * and playback and are told of their changes through the observers they register.
 */
interface SlideHost {
    /**
     * Nullable; readers must handle a host that shows no slide.
     */
    val slide: Slide?
    val isScreenSharing: Boolean
    val isPlaying: Boolean
    val currentTimeUs: Long

    /**
     * Pair each register call with an unregister when the observer goes away.
     */
    fun registerSlideObserver(observer: SlideObserver)
    fun unregisterSlideObserver(observer: SlideObserver)

    /**
     * False when the host refuses to show the clip at clipIndex.
     */
    fun moveTo(clipIndex: Int): Boolean
    fun flipToNextDocument(): Boolean
    fun flipToPreviousDocument(): Boolean

    /**
     * The same pairing applies to play state and playback position observers.
     */
    fun registerPlayStateObserver(observer: PlayStateObserver)
    fun unregisterPlayStateObserver(observer: PlayStateObserver)
    fun registerPlaybackPositionObserver(observer: PlaybackPositionObserver)
    fun unregisterPlaybackPositionObserver(observer: PlaybackPositionObserver)
}
