/*
 * Pulls decoded video frames from a MediaCodec that renders onto a Surface, and paces them so the
 * gap between shown frames on the elapsed-realtime clock matches the gap in their presentation
 * times. Two OutputBufferState slots are swapped each frame: the back slot receives the newly
 * dequeued buffer, and the front slot keeps the previously handled one, whose timestamps drive the
 * pacing. render is meant to be called repeatedly, and it has a normal path and a seeking path;
 * the seeking path drops frames until one reaches the seek target. mPrevTimeUs holds the last
 * frame time reached, with -1 meaning none. mTimeAdjusting carries an interrupted wait into the
 * next call.
 */
package tv.dratenix.media;

import android.media.MediaCodec;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.TimeKeeper;

class VideoTrackRenderer extends MediaTrackDecoder {
    /**
     * Built with 10,000 microseconds, the same figure render passes as the dequeue timeout; render
     * restarts the count down at the top of every call, before any wait through
     * sleepWithinIntervals.
     */
    private final TimeKeeper mTimeKeeper = new TimeKeeper(10000, TimeUnit.MICROSECONDS);
    /**
     * Time of the last frame reached, with -1 meaning unset. The normal path drops frames that are
     * not later than a positive value, and the seek path treats -1 as a sign that the next frame
     * becomes the seek base.
     */
    private final AtomicLong mPrevTimeUs = new AtomicLong(-1);
    private final DoubleOutputBufferStates mBufferStates = new DoubleOutputBufferStates();

    /**
     * Set only when the normal path's pacing wait returns false. The back frame then stays
     * dequeued and unreleased, and the next render call finishes it instead of dequeuing a new
     * one.
     */
    private boolean mTimeAdjusting;

    /**
     * One decoded output buffer. index is the codec buffer index, or -1 when the slot is empty,
     * and it can hold a negative INFO_ code right after a dequeue. A buffer goes from dequeued, to
     * released (rendered or dropped), to invalidated, and invalidate throws if the release step
     * was skipped.
     */
    private static class OutputBufferState {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long systemTimeUs;
        int index = -1;
        private boolean mIsReleased;

        void ensureInvalidated() {
            if (isAvailable()) {
                throw new IllegalStateException("Output buffer is not invalidated.");
            }
        }

        boolean isAvailable() {
            return index >= 0;
        }

        void ensureAvailable() {
            if (!isAvailable()) {
                throw new IllegalStateException("Output buffer is not available.");
            }
        }

        boolean isReleased() {
            return mIsReleased;
        }

        void ensureReleased() {
            if (!isReleased()) {
                throw new IllegalStateException("Output buffer is not released.");
            }
        }

        void ensureNotReleased() {
            if (isReleased()) {
                throw new IllegalStateException("Output buffer was already released.");
            }
        }

        boolean isEndOfStream() {
            return (this.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        }

        /**
         * Wall-clock time in microseconds, taken when the frame is ready; pacing subtracts the
         * front slot's value from it.
         */
        void updateSystemTimeUs() {
            this.systemTimeUs = SystemClock.elapsedRealtimeNanos() / 1000;
        }

        /**
         * An empty slot is left as is. An occupied one must already have been handed back to the
         * codec, or ensureReleased throws, so the slot is not cleared while it still owns a codec
         * buffer.
         */
        void invalidate() {
            if (!isAvailable()) {
                return;
            }

            ensureReleased();
            this.index = -1;
            mIsReleased = false;
        }

        void releaseBuffer(MediaCodec codec) {
            if (!isAvailable() || mIsReleased) {
                return;
            }

            mIsReleased = true;
            codec.releaseOutputBuffer(this.index, false);
        }

        /**
         * Returns true only when a non-empty buffer was sent to the Surface. An empty buffer is
         * handed back unrendered, and an empty or already released slot does nothing.
         */
        boolean presentBuffer(MediaCodec codec) {
            if (!isAvailable() || mIsReleased) {
                return false;
            }

            mIsReleased = true;
            if (this.info.size > 0) {
                // From Lollipop on, the frame is given the current system time so the Surface
                // shows it now; older versions render it immediately.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    codec.releaseOutputBuffer(this.index, System.nanoTime());
                } else {
                    codec.releaseOutputBuffer(this.index, true);
                }
                return true;
            } else {
                codec.releaseOutputBuffer(this.index, false);
                return false;
            }
        }

        boolean handleEndOfStream() {
            if (!isAvailable() || !isEndOfStream()) {
                return false;
            }

            LoiLog.d("video BUFFER_FLAG_END_OF_STREAM " + this.info.presentationTimeUs);
            return true;
        }

        /**
         * Interprets a negative dequeue result. It returns true for a format change, and before
         * Lollipop for a buffer-set change, so render reports progress. It returns false for
         * try-again-later and for any other code.
         */
        boolean handleBufferIndexInfo() {
            if (this.index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else if (this.index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                LoiLog.d("video INFO_OUTPUT_FORMAT_CHANGED");
                return true;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && this.index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                LoiLog.d("video INFO_OUTPUT_BUFFERS_CHANGED");
                return true;
            }

            return false;
        }
    }

    /**
     * Front and back slots. flip swaps them and clears the new back, so the slot that was front
     * must have been released by then, or invalidate throws.
     */
    private static class DoubleOutputBufferStates {
        private OutputBufferState mFront = new OutputBufferState();
        private OutputBufferState mBack = new OutputBufferState();

        public void flip() {
            OutputBufferState buffer = mFront;
            mFront = mBack;
            mBack = buffer;

            mBack.invalidate();
        }

        public OutputBufferState getFront() {
            return mFront;
        }

        public OutputBufferState getBack() {
            return mBack;
        }
    }

    @Override
    public void setSyncTime(long syncTimeUs) {
        super.setSyncTime(syncTimeUs);
        mPrevTimeUs.set(syncTimeUs);
    }

    /**
     * Configures the codec to render straight to the given Surface with no crypto and no flags. If
     * configuring or starting throws, the codec is closed before the exception is rethrown, and
     * isStarted is set only after start succeeds.
     */
    public VideoTrackRenderer(@NonNull MediaTrackInfo track, @NonNull PlaybackPosition position, @NonNull Surface output) throws IOException {
        super(track, position);

        try {
            codec.configure(track.format, output, null, 0);
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            codec.start();

            this.isStarted = true;
        } catch (RuntimeException ex) {
            close();
            throw ex;
        }
    }

    /**
     * Dequeues at most one output buffer per call. Returns false when no buffer was ready or a
     * pacing wait returned false. Returns true when a frame was shown, dropped or held, or when
     * the codec reported a format change.
     */
    public boolean render(@NonNull Player player, @NonNull PlaybackRange range, boolean forceSync) throws InterruptedException {
        mTimeKeeper.startCountDown();

        if (this.isSeeking()) {
            // A normal-path wait was still pending when seeking began. The held frame is shown at
            // once without waiting, and the previous time is cleared so the seek starts from a new
            // base.
            if (mTimeAdjusting) {
                OutputBufferState front = mBufferStates.getFront();
                front.ensureAvailable();
                front.ensureReleased();

                final OutputBufferState back = mBufferStates.getBack();
                back.ensureAvailable();
                back.ensureNotReleased();

                back.updateSystemTimeUs();

                mTimeAdjusting = false;

                back.presentBuffer(this.codec);
                this.playbackPosition.notifyCurrentTimeUs(player, back.info.presentationTimeUs);

                if (back.handleEndOfStream()) {
                    back.invalidate();
                    handleEndOfStream(false);
                }

                mBufferStates.flip();
                mPrevTimeUs.set(-1);

                return true;
            }

            // When setSeekStarted reports true, the previous time is cleared, so the first frame
            // dequeued afterwards is treated as the seek base.
            if (setSeekStarted()) {
                mPrevTimeUs.set(-1);
            }

            this.playbackPosition.setWasSeek();

            final OutputBufferState back = mBufferStates.getBack();
            back.ensureInvalidated();

            // While the front slot still holds an unreleased candidate frame, the dequeue does not
            // wait. If nothing is ready, that frame is handed back below, so the call does not
            // block while it owns a buffer.
            if (mBufferStates.getFront().isAvailable() && !mBufferStates.getFront().isReleased()) {
                back.index = this.codec.dequeueOutputBuffer(back.info, 0);
            } else {
                back.index = this.codec.dequeueOutputBuffer(back.info, 10000);
            }

            if (!back.isAvailable()) {
                final OutputBufferState front = mBufferStates.getFront();
                if (front.isAvailable() && !front.isReleased()) {
                    front.releaseBuffer(this.codec);
                }

                return back.handleBufferIndexInfo();
            }

            final SeekSettings seekSettings = getSeekSettings();
            // No pending seek target, or the target frame was already shown: further frames go
            // back to the codec unrendered, and only end of stream is still reported.
            if (seekSettings == null || seekSettings.isHandled) {
                final OutputBufferState front = mBufferStates.getFront();
                if (front.isAvailable()) {
                    front.ensureReleased();
                }

                back.releaseBuffer(this.codec);
                if (back.handleEndOfStream()) {
                    handleEndOfStream(false);
                }

                back.invalidate();
                return true;
            }

            back.updateSystemTimeUs();

            // End of stream came before any frame met the target. If the last buffer carries data,
            // it is shown. Otherwise the held front frame, the last one decoded, is shown instead,
            // so the seek still ends on a picture.
            if (back.isEndOfStream()) {
                seekSettings.isHandled = true;

                final OutputBufferState front = mBufferStates.getFront();

                if (back.info.size > 0) {
                    LoiLog.d("video seek render(back) " + back.info.presentationTimeUs);
                    front.releaseBuffer(this.codec);
                    back.presentBuffer(this.codec);

                    this.playbackPosition.resetCurrentTimeUs(back.info.presentationTimeUs);
                    mPrevTimeUs.set(back.info.presentationTimeUs);

                    if (!back.handleEndOfStream()) {
                        throw new IllegalStateException("Unexpected.");
                    }

                    handleEndOfStream(false);
                    mBufferStates.flip();
                    return true;
                }

                if (front.isAvailable()) {
                    LoiLog.d("video seek render(front) " + front.info.presentationTimeUs + ", isReleased=" + front.isReleased());
                    front.presentBuffer(this.codec);
                } else {
                    LoiLog.w("Missing seek frame.");
                }

                this.playbackPosition.resetCurrentTimeUs(front.info.presentationTimeUs);
                mPrevTimeUs.set(front.info.presentationTimeUs);

                back.releaseBuffer(this.codec);

                if (!back.handleEndOfStream()) {
                    throw new IllegalStateException("Unexpected.");
                }

                handleEndOfStream(false);
                back.invalidate();
                return true;
            }

            // Empty buffers that are not end of stream are dropped without touching the held front
            // frame.
            if (back.info.size <= 0) {
                back.releaseBuffer(this.codec);
                back.invalidate();
                return true;
            }

            final OutputBufferState front = mBufferStates.getFront();
            // A newer non-empty frame takes the place of the held candidate, so the older one is
            // dropped here.
            front.releaseBuffer(this.codec);

            final long prevTimeUs = mPrevTimeUs.get();
            // First frame since the seek started. Example: with target 2,000,000, a frame at
            // 1,966,667 is not shown; it becomes the base time and stays held through flip. A
            // first frame at 2,000,000 or later is shown at once.
            if (prevTimeUs < 0) {
                if (seekSettings.targetTimeUs <= back.info.presentationTimeUs) {
                    LoiLog.d("video seek render " + back.info.presentationTimeUs);
                    seekSettings.isHandled = true;

                    back.presentBuffer(this.codec);

                    this.playbackPosition.resetCurrentTimeUs(back.info.presentationTimeUs);
                    mPrevTimeUs.set(back.info.presentationTimeUs);

                    mBufferStates.flip();
                    return true;
                }

                LoiLog.d("Seek base position=" + back.info.presentationTimeUs);
                mPrevTimeUs.set(back.info.presentationTimeUs);

                mBufferStates.flip();
                return true;
            }

            // REWIND shows a frame only if its time does not exceed the base and does reach the
            // target. Example: base 3,000,000 and target 1,000,000 show a frame at 1,500,000,
            // while a frame at 900,000 is held and the base is kept.
            if (seekSettings.mode == SeekMode.REWIND) {
                if (prevTimeUs >= back.info.presentationTimeUs && seekSettings.targetTimeUs <= back.info.presentationTimeUs) {
                    LoiLog.d("video seek render " + back.info.presentationTimeUs);
                    seekSettings.isHandled = true;

                    back.presentBuffer(this.codec);

                    this.playbackPosition.resetCurrentTimeUs(back.info.presentationTimeUs);
                    mPrevTimeUs.set(back.info.presentationTimeUs);

                    mBufferStates.flip();
                    return true;
                }

                mBufferStates.flip();
                return true;
            }

            if (front.isAvailable()) {
                front.ensureReleased();
            }

            // Forward seek shows the first frame at or after both the base time and the target.
            // Example: base 1,966,667 and target 2,000,000 show a frame at 2,000,000, while a
            // frame at 1,983,333 is held as the new candidate.
            if (prevTimeUs <= back.info.presentationTimeUs && seekSettings.targetTimeUs <= back.info.presentationTimeUs) {
                LoiLog.d("video seek render " + back.info.presentationTimeUs);
                seekSettings.isHandled = true;

                back.presentBuffer(this.codec);

                this.playbackPosition.resetCurrentTimeUs(back.info.presentationTimeUs);
                mPrevTimeUs.set(back.info.presentationTimeUs);

                mBufferStates.flip();
                return true;
            }

            mBufferStates.flip();
            return true;
        }

        // Finishes an interrupted wait. back's wall time is refreshed first, so the remaining
        // sleep is shortened by the time already spent since the front frame.
        if (mTimeAdjusting) {
            final OutputBufferState front = mBufferStates.getFront();
            front.ensureAvailable();
            front.ensureReleased();

            final OutputBufferState back = mBufferStates.getBack();
            back.ensureAvailable();
            back.ensureNotReleased();

            back.updateSystemTimeUs();

            final long systemDiff = back.systemTimeUs - front.systemTimeUs;
            final long presentationDiff = back.info.presentationTimeUs - front.info.presentationTimeUs;
            if (systemDiff >= 0 && presentationDiff > 0 && presentationDiff > systemDiff) {
                // If this wait also returns false, mTimeAdjusting stays set and the same frame is
                // retried on the next call.
                if (!mTimeKeeper.sleepWithinIntervals(presentationDiff - systemDiff, TimeUnit.MICROSECONDS)) {
                    return false;
                }
            }
            mTimeAdjusting = false;

            if (back.presentBuffer(this.codec)) {
                this.playbackPosition.notifyCurrentTimeUs(player, back.info.presentationTimeUs);
                mPrevTimeUs.set(back.info.presentationTimeUs);
                // When handleOverPlaybackRange reports the frame as past the range, end of stream
                // is handled only if this buffer carries the end flag. The slot is cleared either
                // way, so the next frame is shown without pacing.
                if (handleOverPlaybackRange(range, back.info.presentationTimeUs, forceSync)) {
                    LoiLog.d("video over end time us. end time=" + range.outPointUs + ", current time=" + back.info.presentationTimeUs);

                    if (back.handleEndOfStream()) {
                        mPrevTimeUs.set(-1);
                        handleEndOfStream(true);
                    }

                    back.invalidate();

                    mBufferStates.flip();
                    return true;
                }
            }

            if (back.handleEndOfStream()) {
                back.invalidate();

                mPrevTimeUs.set(-1);
                handleEndOfStream(true);
            }

            mBufferStates.flip();
            return true;
        } else {
            final OutputBufferState back = mBufferStates.getBack();

            back.ensureInvalidated();

            // Waits up to 10,000 microseconds for a buffer.
            back.index = this.codec.dequeueOutputBuffer(back.info, 10000);
            if (!back.isAvailable()) {
                return back.handleBufferIndexInfo();
            }

            // Empty buffers, and every frame decoded while paused, are handed back without
            // rendering and are never held.
            if (back.info.size <= 0 || isPaused()) {
                LoiLog.d("video decoder paused.");
                back.releaseBuffer(this.codec);

                if (back.handleEndOfStream()) {
                    back.invalidate();

                    mPrevTimeUs.set(-1);
                    handleEndOfStream(true);
                    mBufferStates.flip();
                    return true;
                }

                back.invalidate();
                return true;
            }

            back.updateSystemTimeUs();

            final long prevTimeUs = mPrevTimeUs.get();
            // Frames not later than the last shown time are dropped. Example: with a last time of
            // 40,000, a new frame at 40,000 is released unrendered. The check runs only for a
            // positive previous time, so -1 and 0 turn it off.
            if (prevTimeUs > 0) {
                if (prevTimeUs >= back.info.presentationTimeUs) {
                    back.releaseBuffer(this.codec);

                    if (back.handleEndOfStream()) {
                        back.invalidate();

                        mPrevTimeUs.set(-1);
                        handleEndOfStream(true);

                        mBufferStates.flip();
                        return true;
                    }

                    back.invalidate();
                    return true;
                }
            }

            final OutputBufferState front = mBufferStates.getFront();
            // Pacing needs a previous frame. After the front slot has been cleared, the next frame
            // is shown without waiting.
            if (front.isAvailable()) {
                front.ensureReleased();

                // Sleeps only for as long as the frame is early. Example: front ready at wall time
                // 1,000,000 with frame time 0, back ready at 1,010,000 with frame time 33,333.
                // That gives systemDiff 10,000 and presentationDiff 33,333, so about 23,333
                // microseconds of waiting. A negative wall gap or a non-increasing frame time
                // skips the wait.
                final long systemDiff = back.systemTimeUs - front.systemTimeUs;
                final long presentationDiff = back.info.presentationTimeUs - front.info.presentationTimeUs;
                if (systemDiff >= 0 && presentationDiff > 0 && presentationDiff > systemDiff) {
                    // On false the frame stays dequeued and unreleased in the back slot, and
                    // mTimeAdjusting makes the next call finish it.
                    if (!mTimeKeeper.sleepWithinIntervals(presentationDiff - systemDiff, TimeUnit.MICROSECONDS)) {
                        mTimeAdjusting = true;
                        return false;
                    }
                }
            }

            if (back.presentBuffer(this.codec)) {
                this.playbackPosition.notifyCurrentTimeUs(player, back.info.presentationTimeUs);
                mPrevTimeUs.set(back.info.presentationTimeUs);

                if (handleOverPlaybackRange(range, back.info.presentationTimeUs, forceSync)) {
                    LoiLog.d("video over end time us. end time=" + range.outPointUs + ", current time=" + back.info.presentationTimeUs);

                    if (back.handleEndOfStream()) {
                        mPrevTimeUs.set(-1);
                        handleEndOfStream(true);
                    }

                    back.invalidate();

                    mBufferStates.flip();
                    return true;
                }
            }

            // At end of stream the slot is cleared and the previous time reset to -1, which turns
            // off the drop check above for the frames that follow.
            if (back.handleEndOfStream()) {
                back.invalidate();

                mPrevTimeUs.set(-1);
                handleEndOfStream(true);
            }

            mBufferStates.flip();
            return true;
        }
    }
}
