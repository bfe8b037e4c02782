package tv.dratenix.loilonote.editor

/**
 * Told by a SlideHost that its playback position moved; the observer reads SlideHost.currentTimeUs.
 */
interface PlaybackPositionObserver {
    /**
     * Carries no position; the observer reads SlideHost.currentTimeUs when called.
     */
    fun onPlaybackPositionChanged()
}
