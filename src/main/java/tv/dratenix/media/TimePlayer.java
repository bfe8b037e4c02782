/*
 * Drives a playback clock with no media of its own, advancing a position in microseconds from a
 * stopwatch at about 60 steps per second over a duration taken from a DurationAdapter. Callers
 * change state through PlayControl (play, pause, seek, seek-to-in-point), and a background loop on
 * a single-thread executor reads those settings, updates PlaybackPosition and reports completion.
 * start() must run before the clock moves; close() detaches the observer and listeners and shuts
 * the executor down. The completed flag and position can be saved to and restored from a Bundle.
 */
package tv.dratenix.media;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.dratenix.promise.Canceller;
import tv.dratenix.promise.Defer;
import tv.dratenix.promise.Deferred;
import tv.dratenix.promise.FinishCallback;
import tv.dratenix.promise.FinishParams;
import tv.dratenix.promise.Promises;
import tv.dratenix.promise.WhenCallback;
import tv.dratenix.promise.WhenParams;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.Stopwatch;
import tv.dratenix.utils.TimeKeeper;

public final class TimePlayer implements Player, Closeable {
    private static final String TAG_BASE = TimePlayer.class.getName().replace('.', ':');

    private static final String TAG_CURRENT_TIME = TAG_BASE + "current_time";
    private static final String TAG_IS_PLAYBACK_COMPLETED = TAG_BASE + ":is_playback_completed";

    /**
     * On a duration change it pauses first, so the loop never measures elapsed time against a
     * duration that changed under it. The listener is read into a local once so that close()
     * nulling the field cannot race the null check.
     */
    private final DurationObserver mDurationObserver = new DurationObserver() {
        @Override
        public void onDurationChanged() {
            mPlayControl.pause();
            mPlayControl.setDurationUs(mDurationAdapter.getDurationUs());
            final OnPlayConfigChangedListener listener = mOnPlayConfigChangedListener;
            if (listener != null) {
                listener.onPlayConfigChangedListener(TimePlayer.this);
            }
        }
    };

    @Nullable
    private final String mId;

    private final DurationAdapter mDurationAdapter;

    /**
     * Single thread, so at most one runTimer loop runs at a time.
     */
    private ExecutorService mExecutorService;

    private final PlayControl mPlayControl;

    private final PlaybackPosition mPlaybackPosition;

    /**
     * Shared between the caller's thread and the loop; set on reaching the end, cleared when
     * playback restarts or a seek is applied.
     */
    private final AtomicBoolean mIsPlaybackCompleted;

    private OnPlayConfigChangedListener mOnPlayConfigChangedListener;

    private OnPlaybackCompletedListener mOnPlaybackCompletedListener;

    private Canceller mCanceller;

    public TimePlayer(@Nullable final String id,
                      @NonNull final DurationAdapter durationAdapter) {
        mId = id;
        mDurationAdapter = durationAdapter;

        mExecutorService = Executors.newSingleThreadExecutor();

        // The duration is passed here and set again after the observer is registered.
        mPlayControl = new PlayControl(durationAdapter.getDurationUs(), null);
        mPlaybackPosition = new PlaybackPosition(0);
        mIsPlaybackCompleted = new AtomicBoolean();

        mDurationAdapter.registerObserver(mDurationObserver);
        mPlayControl.setDurationUs(durationAdapter.getDurationUs());
    }

    @Nullable
    @Override
    public String getId() {
        return mId;
    }

    /**
     * getAndSet makes the listener fire only on the false-to-true transition, so repeated end hits
     * report once; the flag is set even when the listener is null.
     */
    private void onPlaybackCompleted(@NonNull final PlaySettings settings,
                                     @NonNull final AtomicBoolean isCompleted,
                                     @Nullable final OnPlaybackCompletedListener listener) {
        if (!isCompleted.getAndSet(true) && listener != null) {
            listener.onPlaybackCompleted(this, settings.generation);
        }
    }

    /**
     * Alternates between a play path, taken while no seek is pending or unhandled, and a seek path
     * that applies SeekCommands. has_seek keeps the loop on the seek path until a pass finds no
     * seek in progress and no command. has_baseTime marks whether the stopwatch base still matches
     * the current position; every pause, seek or completion clears it so the next play pass
     * re-anchors.
     */
    private void runTimer() throws InterruptedException {
        final Stopwatch stopwatch = Stopwatch.startNew();
        final TimeKeeper keeper = new TimeKeeper(16666, TimeUnit.MICROSECONDS);

        // Clamped so a restored position beyond a shortened duration starts inside the range.
        long currentTimeUs = Math2D.clamp(mPlaybackPosition.getCurrentTimeUs(), 0, mPlayControl.getDurationUs());
        long baseTimeUs = 0;
        boolean has_seek = false;
        boolean has_baseTime = false;

        while (!Thread.interrupted()) {
            keeper.startCountDown();

            final PlaySettings settings = mPlayControl.getSettings();
            final long durationUs = mPlayControl.getDurationUs();

            if (!has_seek && !settings.isSeeking && mPlayControl.isSeekHandledNow()) {
                // While paused it publishes the position once and blocks until PlayControl
                // changes, rather than spinning at 60 Hz.
                if (!settings.isPlaying) {
                    mPlaybackPosition.notifyCurrentTimeUs(this);
                    mPlayControl.waitForChanged();
                    has_baseTime = false;
                    continue;
                }

                mPlaybackPosition.saveGeneration(settings);

                if (!has_baseTime) {
                    final boolean requestedSeekToInPoint = mPlayControl.handleRequestSeekToInPoint();

                    // Both checks run before the OR so that each pending request is consumed.
                    // Either one restarts from 0, so pressing play after the end replays from the
                    // start.
                    if (mIsPlaybackCompleted.getAndSet(false) || requestedSeekToInPoint) {
                        mPlaybackPosition.resetCurrentTimeUs(0);
                        currentTimeUs = 0;
                    }

                    stopwatch.restart();
                    baseTimeUs = currentTimeUs;
                    has_baseTime = true;
                }

                // Position equals base plus stopwatch time, e.g. base 2,000,000 us plus 500 ms
                // elapsed gives 2,500,000 us. Only the reported value is clamped; the end test
                // below uses the raw value.
                currentTimeUs = TimeUnit.NANOSECONDS.toMicros(stopwatch.elapsedNanoTime()) + baseTimeUs;
                mPlaybackPosition.notifyCurrentTimeUs(this, Math2D.clamp(currentTimeUs, 0, durationUs));

                if (durationUs <= currentTimeUs) {
                    mPlayControl.pause();
                    onPlaybackCompleted(settings, mIsPlaybackCompleted, mOnPlaybackCompletedListener);
                    has_baseTime = false;
                    continue;
                }

                // Sleeps out the rest of the 16,666 us frame that began at startCountDown.
                keeper.sleepWithinIntervals(16666, TimeUnit.MICROSECONDS);
                continue;
            }

            mPlaybackPosition.setWasSeek();

            final SeekCommand seekCommand = mPlayControl.getSeekCommand();
            final boolean has_noSeekCommand = seekCommand == null;

            // The seek is over and nothing is queued, so the next pass goes back to the play path.
            if (!settings.isSeeking && has_noSeekCommand) {
                has_seek = false;
                has_baseTime = false;
                continue;
            }

            // Seeking with no command yet: block until a command or the end of seeking arrives.
            if (has_noSeekCommand) {
                mPlayControl.waitForChanged();
                has_seek = true;
                has_baseTime = false;
                continue;
            }

            currentTimeUs = seekCommand.seekTimeUs;
            mPlaybackPosition.resetCurrentTimeUs(Math2D.clamp(currentTimeUs, 0, durationUs));

            mPlayControl.notifySeekHandled(seekCommand);

            // If the completed flag was set, applying the seek clears it. Otherwise any pending
            // in-point request is consumed so it cannot later override the sought position.
            if (!mIsPlaybackCompleted.getAndSet(false)) {
                mPlayControl.handleRequestSeekToInPoint();
            }

            keeper.sleepWithinIntervals(16666, TimeUnit.MICROSECONDS);
            has_seek = true;
            has_baseTime = false;
        }
    }

    public void start() {
        stop();

        // Queues a seek to the current position, so the first loop pass takes the seek path and
        // anchors the clock there.
        mPlayControl.seekTo(mPlaybackPosition.getCurrentTimeUs());

        mCanceller = Promises.when(new WhenCallback<Void>() {
            @Override
            public Deferred<Void> run(@NonNull WhenParams params) throws Exception {
                runTimer();
                return Defer.cancel();
            }
        }).finish(new FinishCallback<Void>() {
            @Override
            public void run(@NonNull FinishParams<Void> params) {
                // A cancelled run ends quietly; only real failures are logged.
                if (params.getCancelToken().isCanceled()) {
                    return;
                }

                final Exception exception = params.getException();
                if (exception != null) {
                    LoiLog.e("Error on TimePlayer.", exception);
                }
            }
        }).submitOn(mExecutorService);
    }

    public void stop() {
        if (mCanceller != null) {
            mCanceller.cancel();
            mCanceller = null;
        }
    }

    @Override
    public int getGeneration() {
        return mPlayControl.getGeneration();
    }

    @Override
    public void setOnCurrentPositionChangedListener(@Nullable final OnCurrentPositionChangedListener listener) {
        mPlaybackPosition.setListener(listener);
    }

    @Override
    public void setOnPlaybackCompletedListener(@Nullable final OnPlaybackCompletedListener listener) {
        mOnPlaybackCompletedListener = listener;
    }

    @Override
    public void setOnPlayConfigChangedListener(@Nullable final OnPlayConfigChangedListener listener) {
        mOnPlayConfigChangedListener = listener;
    }

    @Override
    public long getDurationUs() {
        return mPlayControl.getDurationUs();
    }

    @Override
    public long getCurrentTimeUs() {
        return mPlaybackPosition.getCurrentTimeUs();
    }

    @NonNull
    @Override
    public PlaybackRange getPlaybackRange() {
        return mPlayControl.getPlaybackRange();
    }

    @Override
    public boolean isSeeking() {
        return mPlayControl.isSeeking();
    }

    @Override
    public void beginSeeking(final long seekTimeUs) {
        mPlayControl.beginSeeking(seekTimeUs);
    }

    @Override
    public void seekTo(final long seekTimeUs) {
        mPlayControl.seekTo(seekTimeUs);
    }

    @Override
    public void endSeeking() {
        mPlayControl.endSeeking();
    }

    @Override
    public boolean isPlaying() {
        return mPlayControl.isPlaying();
    }

    @Override
    public boolean isPlaybackCompleted() {
        return mIsPlaybackCompleted.get();
    }

    @Override
    public void play() {
        mPlayControl.play();
    }

    @Override
    public void pause() {
        mPlayControl.pause();
    }

    @Override
    public void togglePlay() {
        mPlayControl.togglePlay();
    }

    /**
     * Stores the position and the completed flag under this class's keys so restoreStateFrom can
     * read them back.
     */
    public void saveStateTo(@NonNull final Bundle outState) throws IOException {
        final boolean isCompleted = mIsPlaybackCompleted.get();
        final long currentTimeUs = getCurrentTimeUs();
        LoiLog.d("save state. currentTime=" + currentTimeUs + ", isCompleted=" + isCompleted);
        outState.putLong(TAG_CURRENT_TIME, currentTimeUs);
        outState.putBoolean(TAG_IS_PLAYBACK_COMPLETED, isCompleted);
    }

    public void restoreStateFrom(@NonNull final Bundle savedInstanceState) throws IOException {
        // Restores only when both keys are present; a partial bundle leaves the state untouched.
        if (!savedInstanceState.containsKey(TAG_CURRENT_TIME)
                || !savedInstanceState.containsKey(TAG_IS_PLAYBACK_COMPLETED)) {
            return;
        }

        final long currentTimeUs = savedInstanceState.getLong(TAG_CURRENT_TIME);
        final boolean isCompleted = savedInstanceState.getBoolean(TAG_IS_PLAYBACK_COMPLETED);
        LoiLog.d("restore state. currentTime=" + currentTimeUs + ", isCompleted=" + isCompleted);
        mPlaybackPosition.resetCurrentTimeUs(currentTimeUs);
        mIsPlaybackCompleted.set(isCompleted);

        // A completed restore also asks for a seek to the in-point, so the next play starts from 0
        // and not from the end.
        if (isCompleted) {
            mPlayControl.requestSeekToInPoint();
        }
    }

    @Override
    public void close() {
        // Listeners are cleared before stop() so a late callback from the loop finds no listener.
        mDurationAdapter.unregisterObserver(mDurationObserver);
        mOnPlaybackCompletedListener = null;
        mOnPlayConfigChangedListener = null;
        mPlaybackPosition.setListener(null);

        stop();

        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }
}
