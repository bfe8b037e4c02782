/*
 * Wraps a master Player and drives an optional slave Player that starts offsetTimeUs into the
 * master's timeline. Player calls go to the master, and the mixer installs its own listeners on
 * the master. On a position update from a master whose generation matches, and which is playing
 * and not seeking, the slave is positioned and played. Completion, a config change, pause and the
 * start of a seek pause the slave. Outside listeners sit in atomic slots and are called with the
 * mixer as the player. The slave is replaced and driven under mSlaveLock.
 */
package tv.dratenix.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MediaMixer implements Player, Closeable {
  /**
   * Pairs a slave player with its start offset, in microseconds, on the master timeline.
   */
  final class Slave {
    final Player player;
    final long offsetTimeUs;

    public Slave(Player player, long offsetTimeUs) {
      this.player = player;
      this.offsetTimeUs = offsetTimeUs;
    }
  }

  /**
   * Serializes attach, detach and the slave-driving methods, so the slave cannot be replaced in
   * the middle of a command.
   */
  private final Lock mSlaveLock;
  private final AtomicReference<Slave> mSlave;
  private final AtomicReference<OnCurrentPositionChangedListener> mOnCurrentPositionChangedListener;
  private final AtomicReference<OnPlaybackCompletedListener> mOnPlaybackCompletedListener;
  private final AtomicReference<OnPlayConfigChangedListener> mOnPlayConfigChangedListener;
  private final @NonNull Player mMasterPlayer;

  public MediaMixer(@NonNull Player masterPlayer) {
    mMasterPlayer = masterPlayer;
    mOnCurrentPositionChangedListener = new AtomicReference<>();
    mOnPlaybackCompletedListener = new AtomicReference<>();
    mOnPlayConfigChangedListener = new AtomicReference<>();
    mSlaveLock = new ReentrantLock();
    mSlave = new AtomicReference<>();

    mMasterPlayer.setOnCurrentPositionChangedListener(new OnCurrentPositionChangedListener() {
      @Override
      public void onCurrentPositionChanged(@NonNull Player player, int generation, boolean isSeekTo) {
        // Updates with an old generation still reach the outer listener but never move the slave.
        if (player.getGeneration() == generation) {
          if (player.isPlaying() && !player.isSeeking()) {
            if (mSlave.get() != null) {
              slavePlay(player.getCurrentTimeUs(), isSeekTo);
            }
          }
        }

        OnCurrentPositionChangedListener l = mOnCurrentPositionChangedListener.get();
        if (l != null) {
          l.onCurrentPositionChanged(MediaMixer.this, generation, isSeekTo);
        }
      }
    });

    mMasterPlayer.setOnPlaybackCompletedListener(new OnPlaybackCompletedListener() {
      @Override
      public void onPlaybackCompleted(@NonNull Player player, int generation) {
        if (mSlave.get() != null) {
          slavePause();
        }

        OnPlaybackCompletedListener l = mOnPlaybackCompletedListener.get();
        if (l != null) {
          l.onPlaybackCompleted(MediaMixer.this, generation);
        }
      }
    });

    mMasterPlayer.setOnPlayConfigChangedListener(new OnPlayConfigChangedListener() {
      @Override
      public void onPlayConfigChangedListener(@NonNull Player player) {
        if (mSlave.get() != null) {
          slavePause();
        }

        OnPlayConfigChangedListener l = mOnPlayConfigChangedListener.get();
        if (l != null) {
          l.onPlayConfigChangedListener(MediaMixer.this);
        }
      }
    });
  }

  /**
   * Replaces any previous slave without pausing it.
   */
  public void attachSlavePlayer(Player player, long offsetTimeUs) {
    mSlaveLock.lock();
    try {
      mSlave.set(new Slave(player, offsetTimeUs));
    } finally {
      mSlaveLock.unlock();
    }
  }

  public void detachSlavePlayer() {
    mSlaveLock.lock();
    try {
      mSlave.set(null);
    } finally {
      mSlaveLock.unlock();
    }
  }

  private void slavePlay(long timeUs, boolean isSeekTo) {
    mSlaveLock.lock();
    try {
      Slave s = mSlave.get();
      if (s != null && !s.player.isSeeking() && !s.player.isPlaybackCompleted()) {
        // For example, offset 2,000,000 with the master at 5,000,000 puts the slave at 3,000,000.
        // A master before the offset gives a negative time, which is out of range.
        long slaveTimeUs = timeUs - s.offsetTimeUs;
        if (slaveTimeUs >= 0 && slaveTimeUs < s.player.getDurationUs()) {
          // Seeks only on an explicit seek or to start a stopped slave, so a running slave is not
          // re-seeked on every update.
          if (isSeekTo || !s.player.isPlaying()) {
            s.player.seekTo(slaveTimeUs);
          }
          s.player.play();
        } else if (isSeekTo) {
          s.player.pause();
        }
      }
    } finally {
      mSlaveLock.unlock();
    }
  }

  private void slavePause() {
    mSlaveLock.lock();
    try {
      Slave s = mSlave.get();
      if (s != null) {
        s.player.pause();
        s.player.seekTo(s.player.getCurrentTimeUs());
      }
    } finally {
      mSlaveLock.unlock();
    }
  }

  @Nullable
  @Override
  public String getId() {
    return mMasterPlayer.getId();
  }

  @Override
  public long getDurationUs() {
    return mMasterPlayer.getDurationUs();
  }

  @Override
  public long getCurrentTimeUs() {
    return mMasterPlayer.getCurrentTimeUs();
  }

  @Override
  public boolean isPlaying() {
    return mMasterPlayer.isPlaying();
  }

  @Override
  public void play() {
    // The slave is not started here; it starts on the master's next position update.
    mMasterPlayer.play();
  }

  @Override
  public void pause() {
    mMasterPlayer.pause();
    slavePause();
  }

  @Override
  public void togglePlay() {
    mMasterPlayer.togglePlay();
    // The slave is paused only if the master ended up stopped. Starting it waits for a position
    // update.
    if (!mMasterPlayer.isPlaying()) {
      slavePause();
    }
  }

  @Override
  public int getGeneration() {
    return mMasterPlayer.getGeneration();
  }

  @Override
  public boolean isPlaybackCompleted() {
    return mMasterPlayer.isPlaybackCompleted();
  }

  @Override
  public boolean isSeeking() {
    return mMasterPlayer.isSeeking();
  }

  @Override
  public void beginSeeking(long timeUs) {
    mMasterPlayer.beginSeeking(timeUs);
    // Pausing the slave when a seek begins keeps it from playing while the master is repositioned.
    slavePause();
  }

  @Override
  public void seekTo(long timeUs) {
    // Only the master is seeked here. The slave follows through the master's position callback.
    mMasterPlayer.seekTo(timeUs);
  }

  @Override
  public void endSeeking() {
    mMasterPlayer.endSeeking();
  }

  @NonNull
  @Override
  public PlaybackRange getPlaybackRange() {
    return mMasterPlayer.getPlaybackRange();
  }

  @Override
  public void setOnCurrentPositionChangedListener(@Nullable OnCurrentPositionChangedListener l) {
    mOnCurrentPositionChangedListener.set(l);
  }

  @Override
  public void setOnPlaybackCompletedListener(@Nullable OnPlaybackCompletedListener l) {
    mOnPlaybackCompletedListener.set(l);
  }

  @Override
  public void setOnPlayConfigChangedListener(@Nullable OnPlayConfigChangedListener l) {
    mOnPlayConfigChangedListener.set(l);
  }

  @Override
  public void close() {
    // Detaches only the mixer's own listeners from the master. The slave and the outer listener
    // slots keep their values.
    mMasterPlayer.setOnCurrentPositionChangedListener(null);
    mMasterPlayer.setOnPlaybackCompletedListener(null);
    mMasterPlayer.setOnPlayConfigChangedListener(null);
  }
}
