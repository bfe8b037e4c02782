/*
 * Function object that calls onPlaybackPositionChanged on the observer it is given.
 */
package tv.dratenix.loilonote.editor

internal class PlaybackPositionChangedCallback : (PlaybackPositionObserver) -> Unit {
    override fun invoke(observer: PlaybackPositionObserver) {
        observer.onPlaybackPositionChanged()
    }
}
