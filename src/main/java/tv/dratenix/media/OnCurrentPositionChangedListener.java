package tv.dratenix.media;

import android.support.annotation.NonNull;

/**
 * Defines a method which is called when the playback position is changed.
 */
public interface OnCurrentPositionChangedListener {

    /**
     * Called when the playback position is changed.
     *
     * @param player the player which raised this event
     * @param currentPosition the playback position
     * @param isPlaying playing or paused
     */
    void onCurrentPositionChanged(@NonNull Player player, int currentPosition, boolean isPlaying);
}
