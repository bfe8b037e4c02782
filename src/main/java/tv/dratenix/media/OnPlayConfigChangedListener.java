package tv.dratenix.media;

import android.support.annotation.NonNull;

/**
 * Defines a method which is called when the play configuration of the player is changed.
 */
public interface OnPlayConfigChangedListener {

    /**
     * Called when the play configuration of the player is changed.
     *
     * @param player the player which raised this event
     */
    void onPlayConfigChangedListener(@NonNull Player player);
}
