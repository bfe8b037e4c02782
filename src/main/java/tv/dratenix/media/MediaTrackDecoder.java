/*
 * Drives one MediaCodec decoder fed from a MediaExtractor and holds the pause, seek and
 * end-of-stream state that other threads read and write. pushSampleData copies the extractor's
 * current sample into a codec input buffer and records key frame data in sampleInfo. Once the
 * extractor runs dry, it queues an end-of-stream buffer and blocks further pushes until
 * handleEndOfStream flushes the codec and reopens that gate. mSyncEvent is the gate, and
 * mStreamAvailableEvent tells waiters that a sample has gone in since the last end of stream.
 * close stops the codec only when isStarted is true, a flag this class never sets itself.
 */
package tv.dratenix.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import tv.dratenix.promise.ManualResetEvent;
import tv.dratenix.support.LoiLog;

/**
 * A wrapper of the video/audio decoder.
 */
abstract class MediaTrackDecoder implements Closeable {

    @NonNull
    final MediaTrackInfo trackInfo;

    @NonNull
    protected final PlaybackPosition playbackPosition;

    @NonNull
    final SampleInfo sampleInfo;

    /**
     * Created from the track MIME type in the constructor and set to null by close.
     */
    protected MediaCodec codec;

    protected boolean isStarted;

    private final AtomicBoolean mIsPaused;

    private final AtomicLong mStartTimeUs;

    private final AtomicBoolean mIsSeeking;

    private final AtomicBoolean mIsSeekStarted;

    private final AtomicReference<SeekSettings> mSeekSettings;

    /**
     * True once a sample has been queued since the last end-of-stream buffer; it decides whether
     * sending another end-of-stream buffer is needed.
     */
    private boolean mHasInput;

    /**
     * Starts unsignaled, so waitForStreamAvailable blocks until the first sample is pushed;
     * handleEndOfStream resets it again.
     */
    private final ManualResetEvent mStreamAvailableEvent;

    /**
     * Starts signaled, is reset whenever an end-of-stream buffer is queued, and is set again by
     * handleEndOfStream; while it is unsignaled, neither samples nor a second end-of-stream buffer
     * are queued.
     */
    private final ManualResetEvent mSyncEvent;

    @Nullable
    private ByteBuffer[] mInputBuffersForBeforeLollipop;

    public MediaTrackDecoder(
            @NonNull MediaTrackInfo trackInfo,
            @NonNull PlaybackPosition playbackPosition) throws IOException {
        this.trackInfo = trackInfo;
        this.playbackPosition = playbackPosition;
        this.sampleInfo = new SampleInfo();
        this.codec = MediaCodec.createDecoderByType(trackInfo.mime);
        mIsPaused = new AtomicBoolean();
        // -1 means no start time yet; handleOverPlaybackRange replaces it with the first time it
        // sees.
        mStartTimeUs = new AtomicLong(-1);
        mIsSeeking = new AtomicBoolean();
        mIsSeekStarted = new AtomicBoolean();
        mSeekSettings = new AtomicReference<>();
        mStreamAvailableEvent = new ManualResetEvent(false);
        mSyncEvent = new ManualResetEvent(true);
    }

    public void setSyncTime(long syncTimeUs) {
        mStartTimeUs.set(syncTimeUs);
    }

    public boolean isSeeking() {
        return mIsSeeking.get();
    }

    /**
     * Returns true only for the first call after beginSeeking, so exactly one caller acts on the
     * start of a seek.
     */
    protected boolean setSeekStarted() {
        return !mIsSeekStarted.getAndSet(true);
    }

    public void beginSeeking() {
        mIsSeekStarted.set(false);
        mIsSeeking.set(true);
    }

    public void endSeeking() {
        mIsSeeking.set(false);
    }

    public SeekSettings getSeekSettings() {
        return mSeekSettings.get();
    }

    public void setSeekSettings(SeekSettings seekSettings) {
        mSeekSettings.set(seekSettings);
    }

    public boolean isPaused() {
        return mIsPaused.get();
    }

    public void clearPaused() {
        LoiLog.d("decoder clear paused.");
        mStartTimeUs.set(-1);
        mIsPaused.set(false);
    }

    /**
     * Example: with an out point of 5,000,000 us and a start time of 1,000,000 us, any nowUs of at
     * least 5,000,000 pauses and returns true; if playback began at 6,000,000 us, past the out
     * point, it is not paused unless loop is set.
     */
    protected boolean handleOverPlaybackRange(@NonNull PlaybackRange playbackRange, long nowUs, boolean loop) {
        mStartTimeUs.compareAndSet(-1, nowUs);
        if((loop || mStartTimeUs.get() <= playbackRange.outPointUs) && playbackRange.outPointUs <= nowUs) {
            mIsPaused.set(true);
            return true;
        }
        return false;
    }

    public void resetSeekSettings() {
        mSeekSettings.set(null);
    }

    private ByteBuffer getInputBuffer(int bufferIndex) {
        // From Lollipop the codec hands out buffers by index; older releases return the whole
        // array, which is fetched once and cached for later calls.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getInputBuffer(bufferIndex);
        }
        if(mInputBuffersForBeforeLollipop == null) {
            //noinspection deprecation
            mInputBuffersForBeforeLollipop = codec.getInputBuffers();
        }
        return mInputBuffersForBeforeLollipop[bufferIndex];
    }

    protected void handleEndOfStream(boolean paused) {
        // Flushing discards the codec's queued buffers so decoding can restart after the
        // end-of-stream buffer.
        codec.flush();

        if(paused) {
            LoiLog.d("decoder make paused.");
            mIsPaused.set(true);
        }

        // Resetting stream-available makes waitForStreamAvailable block until new input arrives,
        // and setting the sync gate lets pushSampleData and notifyEndOfStream queue buffers again.
        mStreamAvailableEvent.reset();
        mSyncEvent.set();
    }

    public boolean syncEndOfStream() throws InterruptedException {
        // Blocks until no end-of-stream buffer is outstanding, that is, until handleEndOfStream
        // has run for the last one queued.
        mSyncEvent.await();
        return true;
    }

    public boolean notifyEndOfStream() {
        // Returns true without queuing anything when no sample went in since the last end of
        // stream or one is still pending; false means no input buffer freed up within 10 ms, and
        // the caller may retry.
        if(!mHasInput || !mSyncEvent.isSignaled()) {
            return true;
        }
        int bufferIndex = codec.dequeueInputBuffer(10000);
        if(bufferIndex < 0) {
            return false;
        }

        mSyncEvent.reset();
        mHasInput = false;

        codec.queueInputBuffer(
                bufferIndex,
                0,
                0,
                0,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        return true;
    }

    /**
     * Push the data from the MediaExtractor to MediaCodec.
     *
     * @param extractor the media extractor
     * @return NO if there is no input buffer, OK if push was successful, or END_OF_STREAM if
     *         the end of stream has been reached.
     */
    public PushSampleResult pushSampleData(@NonNull MediaExtractor extractor) {
        // While an end-of-stream buffer is outstanding, pushing is refused with NO rather than
        // mixing new samples into the stream being drained.
        if(!mSyncEvent.isSignaled()) {
            return PushSampleResult.NO;
        }

        int bufferIndex = codec.dequeueInputBuffer(10000);
        if(bufferIndex < 0) {
            return PushSampleResult.NO;
        }

        ByteBuffer inputBuffer = getInputBuffer(bufferIndex);
        // A negative size means the extractor has no sample left.
        int sampleSize = extractor.readSampleData(inputBuffer, 0);

        if(sampleSize < 0) {
            // The end-of-stream buffer is queued only if samples went in since the last one, so
            // repeated calls at the end report END_OF_STREAM without sending the codec more
            // buffers.
            if(mHasInput && mSyncEvent.isSignaled()) {
                mSyncEvent.reset();
                mHasInput = false;
                codec.queueInputBuffer(
                        bufferIndex,
                        0,
                        0,
                        0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            return PushSampleResult.END_OF_STREAM;
        }

        int flags = extractor.getSampleFlags();
        long sampleTimeUs = extractor.getSampleTime();

        // The extractor is not advanced here, so it still points at this sample when the method
        // returns.
        codec.queueInputBuffer(
                bufferIndex,
                0,
                sampleSize,
                sampleTimeUs,
                0);

        mHasInput = true;
        mStreamAvailableEvent.set();

        // Only sync samples update lastKeyFrameUs, and hasKeyFrame is only ever set, never
        // cleared, by this method.
        sampleInfo.isKeyFrame = flags == MediaExtractor.SAMPLE_FLAG_SYNC;
        sampleInfo.sampleTimeUs = sampleTimeUs;
        if(sampleInfo.isKeyFrame) {
            sampleInfo.lastKeyFrameUs = sampleInfo.sampleTimeUs;
            sampleInfo.hasKeyFrame = true;
        }

        return PushSampleResult.OK;
    }

    public void waitForStreamAvailable() throws InterruptedException {
        mStreamAvailableEvent.await();
    }

    @Override
    public void close() {
        if(codec != null) {
            // Stops the codec only if it was marked started, then releases it; the null check
            // makes repeated close calls harmless.
            if(isStarted) {
                isStarted = false;
                codec.stop();
            }
            codec.release();
            codec = null;
        }
    }
}
