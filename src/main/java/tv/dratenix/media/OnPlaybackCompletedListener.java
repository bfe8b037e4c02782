package tv.dratenix.media;

import android.support.annotation.NonNull;

/**
 * Defines a method which is called when the playback was completed.
 */
public interface OnPlaybackCompletedListener {

    /**
     * Called when the playback was completed.
     *
     * @param player the player which raised this event
     * @param currentPosition the playback position
     */
    void onPlaybackCompleted(@NonNull Player player, int currentPosition);
}
