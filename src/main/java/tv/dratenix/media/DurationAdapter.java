/*
 * Source of a duration in microseconds that notifies registered observers when it changes.
 */
package tv.dratenix.media;

import android.support.annotation.NonNull;

public interface DurationAdapter {
  long getDurationUs();

  void registerObserver(@NonNull DurationObserver observer);

  void unregisterObserver(@NonNull DurationObserver observer);
}
