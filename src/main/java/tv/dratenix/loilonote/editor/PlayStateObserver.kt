package tv.dratenix.loilonote.editor

/**
 * Told by a SlideHost when the user starts or stops playback.
 */
interface PlayStateObserver {
    /**
     * isPlaying is true when playback has started and false when it has stopped.
     */
    fun onPlayStateChanged(isPlaying: Boolean)
}
