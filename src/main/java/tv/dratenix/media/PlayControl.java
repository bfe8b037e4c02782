/*
 * Holds the playback state shared between the code that issues commands and the code that plays:
 * play and seek settings, duration, the in/out playback range, a pending seek command, and a
 * request to jump to the in point. Methods that change state take the write lock. When something
 * changed that must be acted on, they signal mChangedEvent, which waitForChanged awaits, while
 * readers take the read lock. A seek is published as a SeekCommand that stays pending until
 * notifySeekHandled receives that same object. Repeated seeks to one time during a scrub are
 * collapsed through mLastSeekTimeUs.
 */
package tv.dratenix.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.promise.AutoResetEvent;
import tv.dratenix.utils.Math2D;

class PlayControl {

    /**
     * Sentinel for no previous seek, so the next seek to any non-negative time produces a command.
     */
    private static final long INVALID_SEEK_TIME_US = -1;

    private final AutoResetEvent mChangedEvent;

    private final AtomicReference<PlaySettings> mPlaySettings;

    private final AtomicLong mDurationUs;

    private final AtomicReference<PlaybackRange> mPlaybackRange;

    private final AtomicBoolean mRequestSeekToInPoint;

    private final AtomicReference<SeekCommand> mSeekCommand;

    private final AtomicLong mLastSeekTimeUs;

    private final ReadWriteLock mLock;

    public PlayControl(long durationUs, @Nullable PlaybackRange playbackRange) {
        mChangedEvent = new AutoResetEvent();
        // Starts paused, not seeking, at generation 0.
        mPlaySettings = new AtomicReference<>(new PlaySettings(false, false, 0));
        mDurationUs = new AtomicLong(durationUs);
        // Without an explicit range, the whole media from 0 to the duration is playable.
        mPlaybackRange = new AtomicReference<>(playbackRange != null ? playbackRange : new PlaybackRange(0, durationUs));
        mRequestSeekToInPoint = new AtomicBoolean();
        mLastSeekTimeUs = new AtomicLong(INVALID_SEEK_TIME_US);
        mSeekCommand = new AtomicReference<>();
        mLock = new ReentrantReadWriteLock();
    }

    public int getGeneration() {
        mLock.readLock().lock();
        try {
            return mPlaySettings.get().generation;
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    public boolean isPlaying() {
        mLock.readLock().lock();
        try {
            return mPlaySettings.get().isPlaying;
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    public void togglePlay() {
        mLock.writeLock().lock();
        try {
            if(applySettings(mPlaySettings.get().togglePlay())) {
                mChangedEvent.set();
            }
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public void play() {
        mLock.writeLock().lock();
        try {
            if(applySettings(mPlaySettings.get().play())) {
                mChangedEvent.set();
            }
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public void pause() {
        mLock.writeLock().lock();
        try {
            if(applySettings(mPlaySettings.get().pause())) {
                mChangedEvent.set();
            }
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public boolean isSeeking() {
        mLock.readLock().lock();
        try {
            return mPlaySettings.get().isSeeking;
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    public void beginSeeking(long timeUs) {
        mLock.writeLock().lock();
        try {
            applySettings(mPlaySettings.get().beginSeeking());
            // Clearing the last seek time first makes the first target of a new scrub always
            // produce a command, even if it equals the previous one; the change event fires even
            // when seeking was already on.
            mLastSeekTimeUs.set(INVALID_SEEK_TIME_US);
            unsafeSeekTo(timeUs);
            mChangedEvent.set();
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public void endSeeking() {
        mLock.writeLock().lock();
        try {
            applySettings(mPlaySettings.get().endSeeking());
            mLastSeekTimeUs.set(INVALID_SEEK_TIME_US);
            mChangedEvent.set();
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public void seekTo(long timeUs) {
        mLock.writeLock().lock();
        try {
            // Outside a scrub every seekTo is honoured, even to the same time twice; during one,
            // repeated targets are dropped by unsafeSeekTo.
            if(!mPlaySettings.get().isSeeking) {
                mLastSeekTimeUs.set(INVALID_SEEK_TIME_US);
            }
            if(unsafeSeekTo(timeUs)) {
                mChangedEvent.set();
            }
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Every caller holds the write lock. Example: during a scrub, seekTo(3,000,000) twice stores
     * one command; the second call returns false and raises no change event.
     */
    private boolean unsafeSeekTo(long timeUs) {
        if(mLastSeekTimeUs.getAndSet(timeUs) != timeUs) {
            mSeekCommand.set(new SeekCommand(timeUs));
            return true;
        }
        return false;
    }

    /**
     * Null means the transition would change nothing (e.g. play while already playing), so nothing
     * is stored and callers skip the change event.
     */
    private boolean applySettings(@Nullable PlaySettings newSettings) {
        if(newSettings != null) {
            mPlaySettings.set(newSettings);
            return true;
        }
        return false;
    }

    public boolean isSeekHandledNow() {
        mLock.readLock().lock();
        try {
            return mSeekCommand.get() == null;
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    @Nullable
    public SeekCommand getSeekCommand() {
        mLock.readLock().lock();
        try {
            return mSeekCommand.get();
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    public void notifySeekHandled(@NonNull SeekCommand seekCommand) {
        mLock.writeLock().lock();
        try {
            // Compares by identity, so a command that a newer seek replaced while the old one was
            // being handled stays pending instead of being lost.
            mSeekCommand.compareAndSet(seekCommand, null);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public PlaySettings getSettings() {
        mLock.readLock().lock();
        try {
            return mPlaySettings.get();
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    public PlaybackRange getPlaybackRange() {
        mLock.readLock().lock();
        try {
            return mPlaybackRange.get();
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    public PlaybackRange setInPoint(long inPointUs) {
        mLock.writeLock().lock();
        try {
            PlaybackRange old = mPlaybackRange.get();
            long durationUs = mDurationUs.get();
            long newInPointUs = Math2D.clamp(inPointUs, 0, durationUs);
            // The out point is pushed up to at least the new in point; an in point of 6 s against
            // an old range of 2 s..4 s yields 6 s..6 s.
            PlaybackRange r = new PlaybackRange(newInPointUs, Math.max(newInPointUs, old.outPointUs));
            mPlaybackRange.set(r);
            mChangedEvent.set();
            return r;
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public PlaybackRange setOutPoint(long outPointUs) {
        mLock.writeLock().lock();
        try {
            PlaybackRange old = mPlaybackRange.get();
            long durationUs = mDurationUs.get();
            long newOutPointUs = Math2D.clamp(outPointUs, 0, durationUs);
            // The in point is pulled down to at most the new out point; an out point of 3 s
            // against 6 s..8 s yields 3 s..3 s, and the seek-to-in-point request is raised as
            // well.
            PlaybackRange r = new PlaybackRange(Math.min(newOutPointUs, old.inPointUs), newOutPointUs);
            mPlaybackRange.set(r);
            mRequestSeekToInPoint.set(true);
            mChangedEvent.set();
            return r;
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public void requestSeekToInPoint() {
        mLock.writeLock().lock();
        try {
            mRequestSeekToInPoint.set(true);
            mChangedEvent.set();
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public boolean isSeekToInPointRequested() {
        mLock.readLock().lock();
        try {
            return mRequestSeekToInPoint.get();
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    public boolean handleRequestSeekToInPoint() {
        mLock.writeLock().lock();
        try {
            // Consumes the request, returning true once per request and false until
            // requestSeekToInPoint or setOutPoint raises it again.
            return mRequestSeekToInPoint.getAndSet(false);
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public boolean waitForChanged() throws InterruptedException {
        mChangedEvent.await();
        return true;
    }

    public long getDurationUs() {
        mLock.readLock().lock();
        try {
            return mDurationUs.get();
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    public void setDurationUs(long durationUs) {
        mLock.writeLock().lock();
        try {
            mDurationUs.set(durationUs);
            // A new duration discards any custom range and forces a seek to 0, with the last seek
            // time cleared first so the command is issued even if the previous seek was also to 0.
            mPlaybackRange.set(new PlaybackRange(0, durationUs));
            mLastSeekTimeUs.set(INVALID_SEEK_TIME_US);
            unsafeSeekTo(0);
            mChangedEvent.set();
        }
        finally {
            mLock.writeLock().unlock();
        }
    }
}
