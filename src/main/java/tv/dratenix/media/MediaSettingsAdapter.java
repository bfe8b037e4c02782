/*
 * Volume source that also holds a playback range, which can be read and replaced, and notifies
 * settings observers.
 */
package tv.dratenix.media;

import android.support.annotation.NonNull;

public interface MediaSettingsAdapter extends VolumeAdapter {
  void registerObserver(@NonNull MediaSettingsObserver observer);

  void unregisterObserver(@NonNull MediaSettingsObserver observer);

  @NonNull
  PlaybackRange getPlaybackRange();

  void setPlaybackRange(@NonNull PlaybackRange range);
}
