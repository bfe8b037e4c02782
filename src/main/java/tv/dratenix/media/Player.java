/*
 * Contract of a playback engine: queries for id, generation, position, duration and trim range in
 * microseconds, play, pause and toggle control, a one-shot seekTo or a beginSeeking and endSeeking
 * pair, and setters for position, config and completion listeners.
 */
package tv.dratenix.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface Player
{
  @Nullable
  String getId();

  int getGeneration();

  long getCurrentTimeUs();

  long getDurationUs();

  @NonNull
  PlaybackRange getPlaybackRange();

  boolean isPlaying();

  boolean isPlaybackCompleted();

  void setOnCurrentPositionChangedListener(
      @Nullable OnCurrentPositionChangedListener listener
  );

  void setOnPlayConfigChangedListener(
      @Nullable OnPlayConfigChangedListener listener
  );

  void setOnPlaybackCompletedListener(
      @Nullable OnPlaybackCompletedListener listener
  );

  boolean isSeeking();

  void play();

  void pause();

  void togglePlay();

  void seekTo(long timeUs);

  void beginSeeking(long timeUs);

  void endSeeking();
}
