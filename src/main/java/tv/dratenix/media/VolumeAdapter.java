/*
 * Supplies the system mute state and a non-null current Volume.
 */
package tv.dratenix.media;

import android.support.annotation.NonNull;

public interface VolumeAdapter {
    boolean isSystemMute();

    @NonNull
    Volume getVolume();
}
