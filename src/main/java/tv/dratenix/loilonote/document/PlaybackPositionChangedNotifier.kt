/*
 * A single stateless instance that, when invoked, tells the given observer the playback position
 * changed.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.loilonote.editor.PlaybackPositionObserver

object PlaybackPositionChangedNotifier : (PlaybackPositionObserver) -> Unit {
    override fun invoke(observer: PlaybackPositionObserver) {
        observer.onPlaybackPositionChanged()
    }
}
