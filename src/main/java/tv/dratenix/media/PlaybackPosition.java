/*
 * Tracks the playback clock in microseconds and tells a listener when it moves. The timed
 * notifyCurrentTimeUs stores a time only if it is later than the stored one. It calls the listener
 * on the first notification after construction or a reset, after setWasSeek, or when the time
 * grew, and each call passes the generation last stored by saveGeneration. resetCurrentTimeUs is
 * the only method that can move the time backwards, and it re-arms the first-notification call.
 * Time writes hold the write lock and getCurrentTimeUs holds the read lock.
 */
package tv.dratenix.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class PlaybackPosition
{
  //==============================================================================================
  // Fields
  //==============================================================================================

  private final ReadWriteLock mLock = new ReentrantReadWriteLock();

  private final AtomicLong mCurrentTimeUs;

  /**
   * Copied from PlaySettings by saveGeneration and handed unchanged to every callback; 0 until
   * first saved.
   */
  private final AtomicInteger mGeneration;

  /**
   * False after construction or resetCurrentTimeUs; while false, the next notification calls the
   * listener even if the time did not move.
   */
  private final AtomicBoolean mIsStarted;

  /**
   * Raised by setWasSeek and cleared by the next timed notifyCurrentTimeUs, which passes it to the
   * listener; the untimed overload leaves it set.
   */
  private final AtomicBoolean mWasSeek;

  private @Nullable OnCurrentPositionChangedListener mListener;

  //==============================================================================================
  // Constructors
  //==============================================================================================

  public PlaybackPosition(long currentTimeUs)
  {
    mCurrentTimeUs = new AtomicLong(currentTimeUs);
    mGeneration = new AtomicInteger();
    mIsStarted = new AtomicBoolean();
    mWasSeek = new AtomicBoolean();
  }

  //==============================================================================================
  // Generation
  //==============================================================================================

  public void saveGeneration(PlaySettings settings)
  {
    mGeneration.set(settings.generation);
  }

  //==============================================================================================
  // Listener
  //==============================================================================================

  public void setListener(@Nullable OnCurrentPositionChangedListener listener)
  {
    mListener = listener;
  }

  //==============================================================================================
  // Current Time
  //==============================================================================================

  public long getCurrentTimeUs()
  {
    mLock.readLock().lock();
    try
    {
      return mCurrentTimeUs.get();
    }
    finally
    {
      mLock.readLock().unlock();
    }
  }

  public void setWasSeek()
  {
    mWasSeek.set(true);
  }

  public void notifyCurrentTimeUs(@NonNull Player player, long timeUs)
  {
    boolean isChanged = false;
    mLock.writeLock().lock();
    try
    {
      // Only forward moves are stored: with 2000000 stored, a report of 1500000 is dropped and
      // isChanged stays false, so that report on its own calls no listener.
      if (timeUs > mCurrentTimeUs.get())
      {
        long previousTimeUs = mCurrentTimeUs.getAndSet(timeUs);
        isChanged = (timeUs != previousTimeUs);
      }
    }
    finally
    {
      mLock.writeLock().unlock();
    }

    // Taken and cleared before the check, so each setWasSeek yields at most one callback flagged
    // as a seek.
    boolean wasSeek = mWasSeek.getAndSet(false);
    // The started flag is only consumed when no seek happened.
    if (wasSeek || !mIsStarted.getAndSet(true) || isChanged)
    {
      // Read once into a local so the null check and the call see the same listener.
      OnCurrentPositionChangedListener listener = mListener;
      if (listener != null)
      {
        int generation = mGeneration.get();
        listener.onCurrentPositionChanged(player, generation, wasSeek);
      }
    }
  }

  /**
   * Calls the listener, with the seek flag false, only for the first notification after
   * construction or a reset; the stored time is not touched.
   */
  public void notifyCurrentTimeUs(@NonNull Player player)
  {
    boolean isStarted = mIsStarted.getAndSet(true);
    if (!isStarted)
    {
      OnCurrentPositionChangedListener listener = mListener;
      if (listener != null)
      {
        int generation = mGeneration.get();
        listener.onCurrentPositionChanged(player, generation, false);
      }
    }
  }

  public void resetCurrentTimeUs(long timeUs)
  {
    mLock.writeLock().lock();
    try
    {
      // Any value is accepted here, earlier ones included, unlike the timed notify; clearing the
      // started flag makes the next notification report even an unchanged time.
      mCurrentTimeUs.getAndSet(timeUs);
      mIsStarted.set(false);
    }
    finally
    {
      mLock.writeLock().unlock();
    }
  }
}
