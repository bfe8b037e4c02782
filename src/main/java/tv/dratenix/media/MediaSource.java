/*
 * Opens a region of a file with a MediaExtractor, attaches the first video track and the first
 * audio track it finds, and measures the video key frame interval before the extractor is handed
 * out. The constructor does all the probing. It leaves the chosen tracks selected and the
 * extractor back at the start, and the getters only report what it found. The class never takes
 * its own read/write lock, so callers that share the extractor must pair lockForRead/unlockForRead
 * or lockForWrite/unlockForWrite around their use of it.
 */
package tv.dratenix.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.Stopwatch;

/**
 * Encapsulates a MediaExtractor.
 */
class MediaSource implements Closeable {

    private final ReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * Set to null by close, after which getExtractor returns null and further close calls do
     * nothing.
     */
    private MediaExtractor mExtractor = new MediaExtractor();

    @Nullable
    private VideoTrackInfo mVideoTrackInfo;

    @Nullable
    private AudioTrackInfo mAudioTrackInfo;

    /**
     * Stays null when the scan finds fewer than two key frames, when the measured difference is
     * not positive, or when the scan runs out of time.
     */
    @Nullable
    private Long mVideoKeyFrameIntervalUs;

    public MediaSource(
            @NonNull FileDescriptor fd,
            long offset,
            long length,
            boolean isSelected,
            @Nullable String mediaFormatName) throws IOException {
        try {
            try {
                // Any failure to open the data source is reported as an unsupported format, and
                // the format name, when given, is folded into the message, e.g.
                // "UNSUPPORTED(mp4)".
                mExtractor.setDataSource(fd, offset, length);
            }
            catch (IOException exception) {
                if(mediaFormatName != null) {
                    throw new UnsupportedMediaFormatException(
                            "UNSUPPORTED(" + mediaFormatName + ")",
                            isSelected,
                            mediaFormatName,
                            exception);
                }
                throw new UnsupportedMediaFormatException("UNSUPPORTED", isSelected, null, exception);
            }

            // Only the first track of each kind is attached; later video or audio tracks, and
            // tracks of any other MIME type, are logged and ignored.
            for(int i = 0, length_ = mExtractor.getTrackCount(); i < length_; ++i) {
                MediaFormat format = mExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if(mVideoTrackInfo == null && mime.startsWith("video/")) {
                    LoiLog.d("Attach video. track=" + i + ", mime=" + mime);
                    mVideoTrackInfo = new VideoTrackInfo(fd, offset, length, i, mime, format);
                }
                else if(mAudioTrackInfo == null && mime.startsWith("audio/")) {
                    LoiLog.d("Attach audio. track=" + i + ", mime=" + mime);
                    mAudioTrackInfo = new AudioTrackInfo(fd, offset, length, i, mime, format);
                }
                else {
                    LoiLog.d("Ignore. track=" + i + ", mime=" + mime);
                }
            }

            // A source with neither kind of track is rejected with the same exception shape as an
            // open failure, but with no cause attached.
            if(mVideoTrackInfo == null && mAudioTrackInfo == null) {
                if(mediaFormatName != null) {
                    throw new UnsupportedMediaFormatException(
                            "UNSUPPORTED(" + mediaFormatName + ")",
                            isSelected,
                            mediaFormatName);
                }
                throw new UnsupportedMediaFormatException("UNSUPPORTED", isSelected, null);
            }

            // Detect key frame intervals.
            if(mVideoTrackInfo != null) {
                // Only the video track is selected at this point, so the scan below sees only
                // video samples and measures the gap between the first two sync samples.
                mExtractor.selectTrack(mVideoTrackInfo.index);
                mExtractor.seekTo(0, 0);
                Stopwatch stopwatch = Stopwatch.startNew();
                long previousTime = -1;
                boolean detected = false;
                // The scan is bounded by five seconds of wall-clock time rather than by a sample
                // count, and it also stops when the extractor runs out of samples (negative track
                // index).
                while (stopwatch.elapsedNanoTime() < TimeUnit.SECONDS.toNanos(5)) {
                    int index = mExtractor.getSampleTrackIndex();
                    if (index < 0) {
                        break;
                    }
                    if (index == mVideoTrackInfo.index) {
                        int flags = mExtractor.getSampleFlags();
                        if (flags == MediaExtractor.SAMPLE_FLAG_SYNC) {
                            // Example: sync samples at 0 and 2,000,000 us give an interval of
                            // 2,000,000 us; a second sync sample at the same time as the first
                            // gives 0, which is discarded, and the scan ends with no result.
                            if(detected) {
                                long intervalUs = mExtractor.getSampleTime() - previousTime;
                                if (intervalUs > 0) {
                                    LoiLog.d("Key frame intervals detected. intervals us=" + intervalUs + ", spent millis=" + stopwatch.elapsedNanoTime() / 1000000);
                                    mVideoKeyFrameIntervalUs = intervalUs;
                                }
                                break;
                            }
                            previousTime = mExtractor.getSampleTime();
                            detected = true;
                        }
                    }
                    mExtractor.advance();
                }

                // Rewinds after the scan so readers start from the beginning instead of wherever
                // the scan stopped.
                mExtractor.seekTo(0, 0);
                if(mVideoKeyFrameIntervalUs == null) {
                    LoiLog.w("Failed to detect key frame intervals.");
                }
            }

            if(mAudioTrackInfo != null) {
                // The audio track is selected only after the scan so that the scan sees video
                // alone; afterwards both tracks stay selected on the shared extractor.
                mExtractor.selectTrack(mAudioTrackInfo.index);
            }
        }
        catch (Exception e) {
            // Releases the extractor on any failure, including the unsupported-format exceptions
            // above, before rethrowing, so a half-built source holds no extractor.
            close();
            throw e;
        }
    }

    public void lockForRead() throws InterruptedException {
        mLock.readLock().lockInterruptibly();
    }

    public void unlockForRead() {
        mLock.readLock().unlock();
    }

    public void lockForWrite() throws InterruptedException {
        mLock.writeLock().lockInterruptibly();
    }

    public void unlockForWrite() {
        mLock.writeLock().unlock();
    }

    public long getDurationUs() {
        // With both tracks the longer duration wins; the fallback 0 is never reached for a
        // constructed instance, because the constructor rejects sources with no tracks.
        if(mVideoTrackInfo != null && mAudioTrackInfo != null) {
            return Math.max(mVideoTrackInfo.getVideoDurationUs(), mAudioTrackInfo.getAudioDurationUs());
        }
        else if(mVideoTrackInfo != null) {
            return mVideoTrackInfo.getVideoDurationUs();
        }
        else if(mAudioTrackInfo != null) {
            return mAudioTrackInfo.getAudioDurationUs();
        }
        return 0;
    }

    @Nullable
    public VideoTrackInfo getVideoTrackInfo() {
        return mVideoTrackInfo;
    }

    @Nullable
    public Long getVideoKeyFrameIntervalUs() {
        return mVideoKeyFrameIntervalUs;
    }

    @Nullable
    public AudioTrackInfo getAudioTrackInfo() {
        return mAudioTrackInfo;
    }

    public MediaExtractor getExtractor() {
        return mExtractor;
    }

    @Override
    public void close() {
        if(mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }
}
