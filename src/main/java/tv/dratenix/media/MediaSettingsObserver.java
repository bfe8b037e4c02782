/*
 * Callbacks a media settings adapter delivers, each passing the adapter itself: volume, in-point
 * and out-point changes, plus current-to-in-point and current-to-out-point requests.
 */
package tv.dratenix.media;

import android.support.annotation.NonNull;

public interface MediaSettingsObserver {
  void onVolumeChanged(@NonNull MediaSettingsAdapter mediaSettings);

  void onInPointChanged(@NonNull MediaSettingsAdapter mediaSettings);

  void onOutPointChanged(@NonNull MediaSettingsAdapter mediaSettings);

  void onCurrentToInPointRequested(@NonNull MediaSettingsAdapter mediaSettings);

  void onCurrentToOutPointRequested(@NonNull MediaSettingsAdapter mediaSettings);
}
