/*
 * Callback for a change in a watched duration; it receives no arguments.
 */
package tv.dratenix.media;

public interface DurationObserver {
  void onDurationChanged();
}
