/*
 * Plays one media file by running up to three single-thread workers: an input loop that pulls
 * samples from the MediaSource extractor and pushes them into the video and audio track renderers,
 * and one render loop per present track. Playback commands (play, pause, seek, in and out points)
 * are recorded in PlayControl, which the input loop polls on every step, while PlaybackPosition
 * holds the current time that is published to listeners and saved in a Bundle. Each worker step
 * runs under the read side of mLock, and stop() cancels the workers and then takes the write side
 * before it closes the renderers. MediaSource has a separate lock: extractor seeks take its write
 * side and render steps take its read side, so the two never overlap. startVideo() or startAudio()
 * must be called after construction to begin work, and close() releases the workers, executors and
 * source.
 */
package tv.dratenix.media;

import android.media.MediaExtractor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.promise.Canceller;
import tv.dratenix.promise.Defer;
import tv.dratenix.promise.Deferred;
import tv.dratenix.promise.FinishCallback;
import tv.dratenix.promise.FinishParams;
import tv.dratenix.promise.Promises;
import tv.dratenix.promise.WhenCallback;
import tv.dratenix.promise.WhenParams;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.FilePathUtils;

/**
 * Engine class for media.
 */
public final class MediaEngine implements Player, Closeable {
    /**
     * Bundle keys are the class name with dots replaced by colons plus a suffix; saveStateTo and
     * restoreStateFrom must use the same pair.
     */
    private final static String TAG_BASE = MediaEngine.class.getName().replace('.', ':');
    private final static String TAG_CURRENT_TIME = TAG_BASE + ":current_time";
    private final static String TAG_IS_PLAYBACK_COMPLETED = TAG_BASE + ":is_playback_completed";
    /**
     * Reacts to changes made through the settings adapter. Registered in the constructor and
     * unregistered in close(); each in or out point change is applied to PlayControl before the
     * play-config listener is told.
     */
    private final MediaSettingsObserver mMediaSettingsObserver = new MediaSettingsObserver() {
        @Override
        public void onVolumeChanged(@NonNull MediaSettingsAdapter adapter) {
            // Volume is pushed to the audio renderer only while playing; play() and togglePlay()
            // apply the current volume when leaving the paused state, so a change made while
            // paused still takes effect.
            final AudioTrackRenderer r = mAudioTrackRenderer.get();
            if (r != null && mPlayControl.isPlaying()) {
                r.applyCurrentVolume();
            }
        }

        @Override
        public void onInPointChanged(@NonNull MediaSettingsAdapter adapter) {
            // Only the in point of the adapter's range is taken; the out point is left as
            // PlayControl has it.
            setInPoint(adapter.getPlaybackRange().inPointUs);
            onPlayConfigChanged();
        }

        @Override
        public void onOutPointChanged(@NonNull MediaSettingsAdapter adapter) {
            // Goes through setOutPoint, which also pauses, flags completion and seeks to the new
            // out point.
            setOutPoint(adapter.getPlaybackRange().outPointUs);
            onPlayConfigChanged();
        }

        @Override
        public void onCurrentToInPointRequested(@NonNull MediaSettingsAdapter adapter) {
            // The range PlayControl returns after taking the current position is written back so
            // the adapter holds the range the engine actually uses.
            adapter.setPlaybackRange(applyCurrentToInPoint());
            onPlayConfigChanged();
        }

        @Override
        public void onCurrentToOutPointRequested(@NonNull MediaSettingsAdapter adapter) {
            // Pauses and seeks to the current position as a side effect, then writes the resulting
            // range back to the adapter.
            adapter.setPlaybackRange(applyCurrentToOutPoint());
            onPlayConfigChanged();
        }
    };

    /**
     * Returned as is by getId(); may be null.
     */
    @Nullable
    private final String mId;

    /**
     * Not final because close() sets it to null after closing it.
     */
    private MediaSource mMediaSource;
    private final PlayControl mPlayControl;
    private final PlaybackPosition mPlaybackPosition;
    /**
     * Passed unchanged to every render call of both track renderers.
     */
    private final boolean mDisallowOutOfRangePlayback;
    @Nullable
    private final MediaSettingsAdapter mMediaSettingsAdapter;

    /**
     * Read side is held for each worker step and while a worker fetches its renderer; write side
     * is held only by stop() while it closes and removes the renderers.
     */
    private final ReadWriteLock mLock;

    /**
     * Created in the constructor and reused by every start; the output services are created lazily
     * on first use and also kept until close().
     */
    private ExecutorService mInputService;
    /**
     * Cancellers from the latest start; stop() cancels each and sets it to null.
     */
    private Canceller mInputCanceller;
    /**
     * Current renderers, null while stopped. Swapped only under the write lock in stop(); workers
     * read them under the read lock.
     */
    private final AtomicReference<VideoTrackRenderer> mVideoTrackRenderer;
    private final AtomicReference<AudioTrackRenderer> mAudioTrackRenderer;
    private ExecutorService mOutputVideoService;
    private Canceller mOutputVideoCanceller;
    private ExecutorService mOutputAudioService;
    private Canceller mOutputAudioCanceller;

    /**
     * True from the end of a successful start until the next stop().
     */
    private final AtomicBoolean mIsStarted;

    /**
     * Guards the completion callback so it fires once per finish: onPlaybackCompleted fires the
     * listener only when this flips from false to true. It is cleared when input resumes playing
     * or when a finished seek consumes it, and set by the out-point setters.
     */
    private final AtomicBoolean mIsPlaybackCompleted;
    private OnPlaybackCompletedListener mOnPlaybackCompletedListener;
    private OnPlayConfigChangedListener mOnPlayConfigChangedListener;

    /**
     * Builds the source, then PlayControl from the duration and the adapter's range (or none),
     * then starts the position at the in point of PlayControl's range. No worker starts here.
     */
    public MediaEngine(@Nullable String id,
                       @NonNull FileDescriptor fileDescriptor, long fileOffset, long fileLength,
                       @Nullable MediaSettingsAdapter mediaSettingsAdapter,
                       boolean disallowOutOfRangePlayback,
                       boolean checkVideoHasAudioTrack,
                       @Nullable String fileExtension) throws IOException {
        mId = id;
        mDisallowOutOfRangePlayback = disallowOutOfRangePlayback;
        mMediaSettingsAdapter = mediaSettingsAdapter;

        // NOTE:
        //  These fields are used by the close() function, so they should be set
        //  even in the initial stage.
        mLock = new ReentrantReadWriteLock();
        mVideoTrackRenderer = new AtomicReference<>();
        mAudioTrackRenderer = new AtomicReference<>();

        mIsStarted = new AtomicBoolean();

        mIsPlaybackCompleted = new AtomicBoolean();

        // May throw IOException; at that point the observer is not registered and no executor
        // exists, and the exception propagates without calling close().
        mMediaSource = new MediaSource(fileDescriptor, fileOffset, fileLength,
                checkVideoHasAudioTrack, fileExtension);
        mPlayControl = new PlayControl(mMediaSource.getDurationUs(),
                mMediaSettingsAdapter == null ? null : mMediaSettingsAdapter.getPlaybackRange());
        // Position starts at the in point of the range PlayControl holds, not at zero.
        mPlaybackPosition = new PlaybackPosition(mPlayControl.getPlaybackRange().inPointUs);

        // Registered only after mPlayControl and mPlaybackPosition are set, because every callback
        // of the observer uses them.
        if (mMediaSettingsAdapter != null) {
            mMediaSettingsAdapter.registerObserver(mMediaSettingsObserver);
        }

        // On failure close() unregisters the observer and closes the source before the exception
        // is rethrown.
        try {
            mInputService = Executors.newSingleThreadExecutor();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /**
     * Opens the file only for its descriptor and passes offset 0, a fixed length constant and the
     * extension taken from the file name; the stream is closed when the try block ends, after the
     * constructor returns.
     */
    public static MediaEngine fromFile(@Nullable String id, @NonNull File file,
                                       @Nullable MediaSettingsAdapter mediaSettingsAdapter,
                                       boolean disallowOutOfRangePlayback,
                                       boolean checkVideoHasAudioTrack) throws IOException {
        try (FileInputStream is = new FileInputStream(file)) {
            return new MediaEngine(id, is.getFD(),
                    0, 576460752303423487L,
                    mediaSettingsAdapter, disallowOutOfRangePlayback,
                    checkVideoHasAudioTrack,
                    FilePathUtils.getExtension(file.getName()));
        }
    }

    /**
     * Maps an extractor track index to the decoder whose trackInfo.index matches, checking audio
     * first. Example: video index 0, audio index 1; track 1 gives the audio decoder, track 2 gives
     * null. Callers skip a sample with advance() when null comes back.
     */
    @Nullable
    private static MediaTrackDecoder selectTrackDecoder(int trackIndex,
                                                        @Nullable MediaTrackDecoder videoDecoder,
                                                        @Nullable MediaTrackDecoder audioDecoder) {
        if (audioDecoder != null && audioDecoder.trackInfo.index == trackIndex) {
            return audioDecoder;
        }
        if (videoDecoder != null && videoDecoder.trackInfo.index == trackIndex) {
            return videoDecoder;
        }
        return null;
    }

    /**
     * Single-decoder form used while seeking, so samples of any other track are skipped.
     */
    @Nullable
    private static MediaTrackDecoder selectTrackDecoder(int trackIndex,
                                                        @Nullable MediaTrackDecoder decoder) {
        return selectTrackDecoder(trackIndex, decoder, null);
    }

    /**
     * Spins until each present decoder accepts end of stream, video before audio, and only then
     * marks the input as at end of stream. Thread.interrupted() clears the flag on each pass, so
     * an interrupt ends the spin with InterruptedException instead of looping forever.
     */
    private static void notifyEndOfStream(@NonNull InputState inputState,
                                          @Nullable MediaTrackDecoder videoDecoder,
                                          @Nullable MediaTrackDecoder audioDecoder)
            throws InterruptedException {
        if (videoDecoder != null) {
            while (!videoDecoder.notifyEndOfStream()) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        }
        if (audioDecoder != null) {
            while (!audioDecoder.notifyEndOfStream()) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        }
        inputState.setIsEOS(true);
    }

    private static void notifyEndOfStream(@NonNull InputState inputState,
                                          @Nullable MediaTrackDecoder decoder)
            throws InterruptedException {
        notifyEndOfStream(inputState, decoder, null);
    }

    /**
     * Returns true at once when no end of stream was sent. Otherwise it is true only when every
     * present decoder reports the end of stream as synced; on false the caller returns and the
     * loop calls again later.
     */
    private static boolean syncEndOfStream(@NonNull InputState inputState,
                                           @Nullable MediaTrackDecoder videoDecoder,
                                           @Nullable MediaTrackDecoder audioDecoder)
            throws InterruptedException {
        if (!inputState.isEOS()) {
            return true;
        }
        return (videoDecoder == null || videoDecoder.syncEndOfStream())
                && (audioDecoder == null || audioDecoder.syncEndOfStream());
    }

    /**
     * Holding the source's write lock keeps the seek from running while a render step holds the
     * read lock in workForOutputVideo or workForOutputAudio.
     */
    private static void sourceSeekTo(@NonNull MediaSource mediaSource, long timeUs, int mode)
            throws InterruptedException {
        mediaSource.lockForWrite();
        try {
            LoiLog.d("source seek to " + timeUs);
            mediaSource.getExtractor().seekTo(timeUs, mode);
        } finally {
            mediaSource.unlockForWrite();
        }
    }

    /**
     * With SEEK_TO_PREVIOUS_SYNC the extractor lands on the sync sample at or before timeUs, so
     * decoding starts from a key frame.
     */
    private static void sourceSeekTo(@NonNull MediaSource mediaSource, long timeUs)
            throws InterruptedException {
        sourceSeekTo(mediaSource, timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    /**
     * Steps the seek state kept in InputState: IDLE enters seeking, WAITING waits for both
     * decoders to sync end of stream and then ends the seek or starts the next command, RUNNING
     * feeds the leading decoder until its target is handled, a limit is hit or a newer command
     * makes the run pointless, and then goes back to WAITING. Returns true after progress and
     * false when the caller should just call again.
     */
    private static boolean seekForInput(@NonNull MediaSource mediaSource, PlayControl playControl,
                                        PlaySettings playSettings,
                                        AtomicBoolean isPlaybackCompleted, InputState inputState,
                                        MediaTrackDecoder decoder,
                                        MediaTrackDecoder anotherDecoder)
            throws InterruptedException {
        // Entering a seek: the leading decoder is switched to seeking mode, and end of stream is
        // sent to both decoders unless already sent, so WAITING can wait for them to finish it.
        if (inputState.getSeekStage() == SeekStage.IDLE) {
            inputState.setSeekStage(SeekStage.WAITING);

            decoder.resetSeekSettings();
            decoder.beginSeeking();

            if (!inputState.isEOS()) {
                notifyEndOfStream(inputState, decoder, anotherDecoder);
            }
        }

        if (inputState.getSeekStage() == SeekStage.WAITING) {
            // Until both decoders have synced end of stream no new input may start; the EOS flag
            // is then cleared so fresh samples can be pushed.
            if (!syncEndOfStream(inputState, decoder, anotherDecoder)) {
                return false;
            }
            inputState.setIsEOS(false);

            final SeekCommand prevSeekCommand = inputState.getSeekCommand();
            final SeekCommand nextSeekCommand = playControl.getSeekCommand();

            // A null command means nothing new is queued; only ending the seek may remain.
            final boolean isEndSeekOnly = nextSeekCommand == null;

            // The user has let go and nothing is queued, so the seek ends. The extractor is moved
            // back to the last seek time and both decoders get it as sync time so normal playback
            // resumes there. If completion was not flagged, handleRequestSeekToInPoint() is called
            // with its result dropped; if it was flagged, the flag is cleared instead.
            if (!playSettings.isSeeking && isEndSeekOnly) {
                decoder.endSeeking();
                decoder.resetSeekSettings();

                if (prevSeekCommand != null) {
                    sourceSeekTo(mediaSource, prevSeekCommand.seekTimeUs);
                    decoder.setSyncTime(prevSeekCommand.seekTimeUs);
                    if (anotherDecoder != null) {
                        anotherDecoder.setSyncTime(prevSeekCommand.seekTimeUs);
                    }
                    if (!isPlaybackCompleted.getAndSet(false)) {
                        playControl.handleRequestSeekToInPoint();
                    }
                }

                clearAllDecodersPaused(decoder, anotherDecoder);
                inputState.setSeekCommand(null);
                inputState.setSeekStage(SeekStage.IDLE);
                return true;
            } else if (isEndSeekOnly) {
                return false;
            }

            // The queued command is the one already run: it is marked handled, and the seek ends
            // with the same steps as above only if the user has let go and PlayControl reports
            // every seek handled.
            if (nextSeekCommand.equals(inputState.getSeekCommand())) {
                playControl.notifySeekHandled(nextSeekCommand);
                if (!playSettings.isSeeking && playControl.isSeekHandledNow()) {
                    decoder.endSeeking();
                    decoder.resetSeekSettings();

                    if (prevSeekCommand != null) {
                        sourceSeekTo(mediaSource, prevSeekCommand.seekTimeUs);
                        decoder.setSyncTime(prevSeekCommand.seekTimeUs);
                        if (anotherDecoder != null) {
                            anotherDecoder.setSyncTime(prevSeekCommand.seekTimeUs);
                        }
                        if (!isPlaybackCompleted.getAndSet(false)) {
                            playControl.handleRequestSeekToInPoint();
                        }
                    }

                    clearAllDecodersPaused(decoder, anotherDecoder);
                    inputState.setSeekCommand(null);
                    inputState.setSeekStage(SeekStage.IDLE);
                    return true;
                }
                return false;
            }

            // A new command: the extractor jumps, the command is marked handled, and the mode is
            // chosen from the previous target. Example: previous 5,000,000 µs, next 3,000,000 µs
            // gives REWIND; next 8,000,000 µs gives FAST_FORWARD; an equal target keeps the
            // decoder's previous mode, or FAST_FORWARD when it has none.
            sourceSeekTo(mediaSource, nextSeekCommand.seekTimeUs);
            playControl.notifySeekHandled(nextSeekCommand);

            final SeekMode seekMode;
            if (prevSeekCommand == null) {
                seekMode = SeekMode.FAST_FORWARD;
            } else if (prevSeekCommand.seekTimeUs > nextSeekCommand.seekTimeUs) {
                seekMode = SeekMode.REWIND;
            } else if (prevSeekCommand.seekTimeUs < nextSeekCommand.seekTimeUs) {
                seekMode = SeekMode.FAST_FORWARD;
            } else {
                final SeekSettings prevSeekSettings = decoder.getSeekSettings();
                seekMode = prevSeekSettings != null ? prevSeekSettings.mode : SeekMode.FAST_FORWARD;
            }
            decoder.setSeekSettings(new SeekSettings(seekMode, nextSeekCommand.seekTimeUs));

            inputState.setSeekCommand(nextSeekCommand);
            inputState.setSeekStage(SeekStage.RUNNING);
        }

        // Only the leading decoder's track is fed here; samples of the other track are skipped.
        if (inputState.getSeekStage() == SeekStage.RUNNING) {
            final MediaExtractor extractor = mediaSource.getExtractor();

            final int trackIndex = extractor.getSampleTrackIndex();
            // MediaExtractor returns a negative index when no samples remain, so the run ends as
            // if the target were reached.
            if (trackIndex < 0) {
                notifyEndOfStream(inputState, decoder);
                inputState.setSeekStage(SeekStage.WAITING);
                return true;
            }

            final MediaTrackDecoder trackDecoder = selectTrackDecoder(trackIndex, decoder);
            if (trackDecoder == null) {
                extractor.advance();
                return true;
            }

            switch (trackDecoder.pushSampleData(extractor)) {
                case OK:
                    extractor.advance();

                    final SeekSettings seekSettings = trackDecoder.getSeekSettings();
                    // The decoder reports the target handled, so feeding stops and WAITING decides
                    // whether to end or take the next command.
                    if (seekSettings != null && seekSettings.isHandled) {
                        LoiLog.d("Seek handle detected. count=" + inputState.getSeekFrameCount());
                        notifyEndOfStream(inputState, decoder);
                        inputState.setSeekStage(SeekStage.WAITING);
                        return true;
                    }

                    // InputState counts the pushed samples, given whether each is a key frame, and
                    // stops the run when its limit is reached.
                    if (inputState.limitSeekFrameCount(trackDecoder.sampleInfo.isKeyFrame)) {
                        LoiLog.d("Reach seek limit. count=" + inputState.getSeekFrameCount());
                        notifyEndOfStream(inputState, decoder);
                        inputState.setSeekStage(SeekStage.WAITING);
                        return true;
                    }

                    // Once a key frame has gone in, a newer command may make this run pointless: a
                    // target earlier than the current sample restarts the seek backwards. For
                    // video, a target more than 1.5 key-frame intervals ahead restarts it too;
                    // with an interval of 2,000,000 µs and a sample at 10,000,000 µs, any target
                    // above 13,000,000 µs does so.
                    if (inputState.hasSeekKeyFrame()) {
                        final SeekCommand seekCommand = playControl.getSeekCommand();

                        final boolean isEndSeekOnly = seekCommand == null;
                        if (!isEndSeekOnly) {
                            if (seekCommand.seekTimeUs < trackDecoder.sampleInfo.sampleTimeUs) {
                                LoiLog.d("Rewind jump. count="
                                        + inputState.getSeekFrameCount());
                                notifyEndOfStream(inputState, decoder);
                                inputState.setSeekStage(SeekStage.WAITING);
                                return true;
                            }

                            if (trackDecoder.trackInfo.isVideo) {
                                final Long videoKeyFrameIntervalUs =
                                        mediaSource.getVideoKeyFrameIntervalUs();

                                if (videoKeyFrameIntervalUs != null
                                        && seekCommand.seekTimeUs > trackDecoder.sampleInfo.sampleTimeUs
                                        + videoKeyFrameIntervalUs * 1.5) {
                                    LoiLog.d("Fast forward jump. count="
                                            + inputState.getSeekFrameCount());
                                    notifyEndOfStream(inputState, decoder);
                                    inputState.setSeekStage(SeekStage.WAITING);
                                    return true;
                                }
                            }
                        }
                    }

                    return true;
                case END_OF_STREAM:
                    notifyEndOfStream(inputState, decoder);
                    inputState.setSeekStage(SeekStage.WAITING);
                    return true;
                // Any other push result means the sample was not taken; the extractor is not
                // advanced so the same sample is pushed on the next call.
                default:
                    return false;
            }
        }

        // Reached only when the seek stage is none of IDLE, WAITING or RUNNING.
        LoiLog.w("Unexpected.");

        return false;
    }

    /**
     * A null decoder counts as paused, so with both null the result is true.
     */
    private static boolean isAllDecodersPaused(@Nullable MediaTrackDecoder videoDecoder,
                                               @Nullable MediaTrackDecoder audioDecoder) {
        boolean result = videoDecoder == null || videoDecoder.isPaused();

        result &= audioDecoder == null || audioDecoder.isPaused();

        return result;
    }

    private static void clearAllDecodersPaused(@Nullable MediaTrackDecoder videoDecoder,
                                               @Nullable MediaTrackDecoder audioDecoder) {
        if (videoDecoder != null) {
            videoDecoder.clearPaused();
        }
        if (audioDecoder != null) {
            audioDecoder.clearPaused();
        }
    }

    /**
     * One step of the input loop, called over and over under the read lock. The first branch is
     * normal playback, taken only when the user is not seeking, PlayControl has no unhandled seek
     * and no seek run is active; otherwise the step goes to seekForInput.
     */
    private static boolean workForInput(@NonNull Player mediaEngine,
                                        @NonNull MediaSource mediaSource,
                                        PlayControl playControl,
                                        PlaybackPosition playbackPosition,
                                        AtomicBoolean isPlaybackCompleted,
                                        OnPlaybackCompletedListener onPlaybackCompletedListener,
                                        InputState inputState,
                                        VideoTrackRenderer videoDecoder,
                                        AudioTrackRenderer audioDecoder)
            throws InterruptedException {
        final PlaySettings playSettings = playControl.getSettings();

        if (!playSettings.isSeeking && playControl.isSeekHandledNow()
                && inputState.getSeekStage() == SeekStage.IDLE) {
            // While paused the position is published and the thread blocks until PlayControl
            // changes, so the loop does not spin.
            if (!playSettings.isPlaying) {
                inputState.setIsPlaying(false);

                playbackPosition.notifyCurrentTimeUs(mediaEngine);

                playControl.waitForChanged();

                return false;
            }

            // An end of stream sent earlier must be synced by the decoders before new samples go
            // in.
            if (!syncEndOfStream(inputState, videoDecoder, audioDecoder)) {
                return false;
            }

            playbackPosition.saveGeneration(playSettings);

            // Leaving the paused state: the completed flag is cleared, and if an in-point seek was
            // requested or input had reached end of stream, playback restarts at the in point.
            // Example: after finishing at the out point, pressing play finds EOS set, seeks the
            // source to the in point and resets the position and sync times.
            if (!inputState.isPlaying()) {
                isPlaybackCompleted.set(false);
                if (playControl.handleRequestSeekToInPoint() || inputState.isEOS()) {
                    final long inPointUs = playControl.getPlaybackRange().inPointUs;
                    sourceSeekTo(mediaSource, inPointUs);
                    playbackPosition.resetCurrentTimeUs(inPointUs);
                    clearAllDecodersPaused(videoDecoder, audioDecoder);
                    if (videoDecoder != null) {
                        videoDecoder.setSyncTime(inPointUs);
                    }
                    if (audioDecoder != null) {
                        audioDecoder.setSyncTime(inPointUs);
                    }
                    inputState.setIsEOS(false);
                }
                inputState.setIsPlaying(true);
            }

            // When every present decoder reports paused, playback ends as at end of stream: end of
            // stream is sent, PlayControl is paused and completion is reported. The isEOS() check
            // makes this happen once.
            if (isAllDecodersPaused(videoDecoder, audioDecoder)) {
                if (!inputState.isEOS()) {
                    notifyEndOfStream(inputState, videoDecoder, audioDecoder);
                    inputState.setIsPlaying(false);
                    playControl.pause();
                    LoiLog.d("onPlaybackCompleted");
                    onPlaybackCompleted(mediaEngine, playSettings, isPlaybackCompleted,
                            onPlaybackCompletedListener);
                }
                return false;
            }

            final MediaExtractor extractor = mediaSource.getExtractor();

            final int trackIndex = extractor.getSampleTrackIndex();
            // No samples left in the source: same completion steps, once.
            if (trackIndex < 0) {
                if (!inputState.isEOS()) {
                    notifyEndOfStream(inputState, videoDecoder, audioDecoder);
                    inputState.setIsPlaying(false);
                    playControl.pause();
                    LoiLog.d("onPlaybackCompleted");
                    onPlaybackCompleted(mediaEngine, playSettings, isPlaybackCompleted,
                            onPlaybackCompletedListener);
                }
                return false;
            }

            final MediaTrackDecoder decoder = selectTrackDecoder(trackIndex,
                    videoDecoder, audioDecoder);
            // A sample from a track no renderer decodes is skipped.
            if (decoder == null) {
                extractor.advance();
                return true;
            }

            switch (decoder.pushSampleData(extractor)) {
                case OK:
                    extractor.advance();
                    return true;
                // End of stream from either decoder ends playback for both.
                case END_OF_STREAM:
                    if (!inputState.isEOS()) {
                        LoiLog.d("A decoder eos.");
                        notifyEndOfStream(inputState, videoDecoder, audioDecoder);
                        inputState.setIsPlaying(false);
                        playControl.pause();
                        LoiLog.d("onPlaybackCompleted");
                        onPlaybackCompleted(mediaEngine, playSettings, isPlaybackCompleted,
                                onPlaybackCompletedListener);
                    }
                    return false;
                // Sample not taken; the same sample is retried on the next call because the
                // extractor is not advanced.
                default:
                    return false;
            }
        }

        // The video decoder leads a seek when present and audio follows as the other decoder,
        // getting end of stream and sync times; with audio only, audio leads.
        if (videoDecoder != null) {
            return seekForInput(mediaSource, playControl, playSettings, isPlaybackCompleted,
                    inputState, videoDecoder, audioDecoder);
        }

        return seekForInput(mediaSource, playControl, playSettings, isPlaybackCompleted,
                inputState, audioDecoder, null);
    }

    /**
     * Renders under the source's read lock so a frame is never produced while sourceSeekTo moves
     * the extractor. The loops ignore the returned flag.
     */
    private static boolean workForOutputVideo(@NonNull Player mediaEngine,
                                              @NonNull MediaSource mediaSource,
                                              PlayControl playControl,
                                              VideoTrackRenderer videoTrackRenderer,
                                              boolean disallowOutOfRangePlayback)
            throws InterruptedException {
        mediaSource.lockForRead();
        try {
            return videoTrackRenderer.render(mediaEngine, playControl.getPlaybackRange(),
                    disallowOutOfRangePlayback);
        } finally {
            mediaSource.unlockForRead();
        }
    }

    /**
     * Same locking as the video step, for the audio renderer.
     */
    private static boolean workForOutputAudio(@NonNull Player mediaEngine,
                                              @NonNull MediaSource mediaSource,
                                              PlayControl playControl,
                                              AudioTrackRenderer audioTrackRenderer,
                                              boolean disallowOutOfRangePlayback)
            throws InterruptedException {
        mediaSource.lockForRead();
        try {
            return audioTrackRenderer.render(mediaEngine, playControl.getPlaybackRange(),
                    disallowOutOfRangePlayback);
        } finally {
            mediaSource.unlockForRead();
        }
    }

    /**
     * Fires the listener only on the false-to-true change of the completed flag, passing the
     * generation held in the settings read at the start of this step.
     */
    private static void onPlaybackCompleted(@NonNull Player mediaEngine, PlaySettings playSettings,
                                            AtomicBoolean isPlaybackCompleted,
                                            OnPlaybackCompletedListener onPlaybackCompletedListener) {
        if (!isPlaybackCompleted.getAndSet(true) && onPlaybackCompletedListener != null) {
            onPlaybackCompletedListener.onPlaybackCompleted(mediaEngine,
                    playSettings.generation);
        }
    }

    /**
     * The field is read once into a local so a null written by close() between the check and the
     * call cannot cause a NullPointerException.
     */
    private void onPlayConfigChanged() {
        final OnPlayConfigChangedListener listener = mOnPlayConfigChangedListener;
        if (listener != null) {
            listener.onPlayConfigChangedListener(this);
        }
    }

    @Nullable
    @Override
    public String getId() {
        return mId;
    }

    /**
     * Stops any running session first, then requires a video track, creates the renderers and
     * submits the video render loop, the audio render loop when an audio track exists, and the
     * input loop. An IOException during setup stops everything again before it is rethrown.
     */
    public void startVideo(@NonNull Surface surface) throws IOException {
        stop();

        final VideoTrackInfo videoTrackInfo = mMediaSource.getVideoTrackInfo();
        if (videoTrackInfo == null) {
            throw new UnsupportedOperationException();
        }

        // With no seek pending, a seek to the saved position is queued so the new decoders get
        // data from there, for example after restoreStateFrom() or a restart.
        if (mPlayControl.isSeekHandledNow()) {
            mPlayControl.seekTo(mPlaybackPosition.getCurrentTimeUs());
        }

        try {
            mVideoTrackRenderer.set(new VideoTrackRenderer(videoTrackInfo, mPlaybackPosition,
                    surface));
            // Executors are created once and kept across starts; only close() shuts them down.
            if (mOutputVideoService == null) {
                mOutputVideoService = Executors.newSingleThreadExecutor();
            }
            mOutputVideoCanceller =
                    Promises.when(new WhenCallback<Void>() {
                        @Override
                        public Deferred<Void> run(WhenParams params) throws Exception {
                            final VideoTrackRenderer videoTrackRenderer;
                            // The renderer is taken under the read lock, so a worker either sees
                            // it before stop() removes it or sees null after; the cancel check is
                            // made under the same lock.
                            mLock.readLock().lockInterruptibly();
                            try {
                                if (params.getCancelToken().isCanceled()) {
                                    return Defer.cancel();
                                }
                                videoTrackRenderer = mVideoTrackRenderer.get();
                            } finally {
                                mLock.readLock().unlock();
                            }
                            if (videoTrackRenderer == null) {
                                return Defer.cancel();
                            }

                            while (true) {
                                // The wait happens outside the lock; if it held the read lock
                                // while blocking, stop()'s write lock would wait until the wait
                                // returned.
                                videoTrackRenderer.waitForStreamAvailable();
                                // The cancel check is repeated on each pass, so a cancelled loop
                                // exits on its next pass; since stop() takes the write lock, a
                                // renderer is closed only while no step is running.
                                mLock.readLock().lockInterruptibly();
                                try {
                                    if (params.getCancelToken().isCanceled()) {
                                        return Defer.cancel();
                                    }
                                    workForOutputVideo(MediaEngine.this, mMediaSource,
                                            mPlayControl, videoTrackRenderer,
                                            mDisallowOutOfRangePlayback);
                                } finally {
                                    mLock.readLock().unlock();
                                }
                            }
                        }
                    }).finish(new FinishCallback<Void>() {
                        @Override
                        public void run(FinishParams<Void> params) {
                            if (params.getCancelToken().isCanceled()) {
                                return;
                            }
                            final Exception exception = params.getException();
                            if (exception != null) {
                                LoiLog.e("Error on video renderer.", exception);
                            }
                        }
                    }).submitOn(mOutputVideoService);

            // An audio track is optional in video mode; without one only the video renderer and
            // the input loop run.
            final AudioTrackInfo audioTrackInfo = mMediaSource.getAudioTrackInfo();
            if (audioTrackInfo != null) {
                mAudioTrackRenderer.set(new AudioTrackRenderer(audioTrackInfo, mPlaybackPosition,
                        mMediaSettingsAdapter));
                if (mOutputAudioService == null) {
                    mOutputAudioService = Executors.newSingleThreadExecutor();
                }
                mOutputAudioCanceller =
                        Promises.when(new WhenCallback<Void>() {
                            @Override
                            public Deferred<Void> run(WhenParams params) throws Exception {
                                final AudioTrackRenderer audioTrackRenderer;
                                mLock.readLock().lockInterruptibly();
                                try {
                                    if (params.getCancelToken().isCanceled()) {
                                        return Defer.cancel();
                                    }
                                    audioTrackRenderer = mAudioTrackRenderer.get();
                                } finally {
                                    mLock.readLock().unlock();
                                }
                                if (audioTrackRenderer == null) {
                                    return Defer.cancel();
                                }

                                while (true) {
                                    audioTrackRenderer.waitForStreamAvailable();
                                    mLock.readLock().lockInterruptibly();
                                    try {
                                        if (params.getCancelToken().isCanceled()) {
                                            return Defer.cancel();
                                        }
                                        workForOutputAudio(MediaEngine.this, mMediaSource,
                                                mPlayControl, audioTrackRenderer,
                                                mDisallowOutOfRangePlayback);
                                    } finally {
                                        mLock.readLock().unlock();
                                    }
                                }
                            }
                        }).finish(new FinishCallback<Void>() {
                            @Override
                            public void run(FinishParams<Void> params) {
                                if (params.getCancelToken().isCanceled()) {
                                    return;
                                }
                                final Exception exception = params.getException();
                                if (exception != null) {
                                    LoiLog.e("Error on video renderer.", exception);
                                }
                            }
                        }).submitOn(mOutputAudioService);
            }

            // InputState is created per run, so each start begins with no seek in progress and no
            // end of stream sent.
            mInputCanceller = Promises.when(new WhenCallback<Void>() {
                @Override
                public Deferred<Void> run(WhenParams params) throws Exception {
                    final InputState inputState = new InputState();
                    final VideoTrackRenderer videoTrackRenderer;
                    final AudioTrackRenderer audioTrackRenderer;
                    mLock.readLock().lockInterruptibly();
                    try {
                        if (params.getCancelToken().isCanceled()) {
                            return Defer.cancel();
                        }
                        videoTrackRenderer = mVideoTrackRenderer.get();
                        audioTrackRenderer = mAudioTrackRenderer.get();
                    } finally {
                        mLock.readLock().unlock();
                    }
                    // Both renderers are null only when stop() ran before this task did.
                    if (videoTrackRenderer == null && audioTrackRenderer == null) {
                        return Defer.cancel();
                    }

                    while (true) {
                        mLock.readLock().lockInterruptibly();
                        try {
                            if (params.getCancelToken().isCanceled()) {
                                return Defer.cancel();
                            }
                            // The listener field is read on every step, so a listener set while
                            // running reaches the loop on its next step.
                            workForInput(MediaEngine.this, mMediaSource, mPlayControl,
                                    mPlaybackPosition,
                                    mIsPlaybackCompleted, mOnPlaybackCompletedListener, inputState,
                                    videoTrackRenderer, audioTrackRenderer);
                        } finally {
                            mLock.readLock().unlock();
                        }
                    }
                }
            }).finish(new FinishCallback<Void>() {
                @Override
                public void run(FinishParams<Void> params) {
                    if (params.getCancelToken().isCanceled()) {
                        return;
                    }
                    final Exception exception = params.getException();
                    if (exception != null) {
                        LoiLog.e("Error on video renderer.", exception);
                    }
                }
            }).submitOn(mInputService);

            // Set only after all workers have been submitted.
            mIsStarted.set(true);
        } catch (IOException e) {
            stop();

            throw e;
        }
    }

    /**
     * Audio-only version of startVideo(): requires an audio track, creates no video renderer, and
     * the input loop uses the audio decoder as the seek leader.
     */
    public void startAudio() throws IOException {
        stop();

        final AudioTrackInfo audioTrackInfo = mMediaSource.getAudioTrackInfo();
        if (audioTrackInfo == null) {
            throw new UnsupportedOperationException();
        }

        // Same position re-seek as in startVideo(), so audio resumes from the saved time.
        if (mPlayControl.isSeekHandledNow()) {
            mPlayControl.seekTo(mPlaybackPosition.getCurrentTimeUs());
        }

        try {
            mAudioTrackRenderer.set(new AudioTrackRenderer(audioTrackInfo, mPlaybackPosition,
                    mMediaSettingsAdapter));
            if (mOutputAudioService == null) {
                mOutputAudioService = Executors.newSingleThreadExecutor();
            }
            mOutputAudioCanceller =
                    Promises.when(new WhenCallback<Void>() {
                        @Override
                        public Deferred<Void> run(WhenParams params) throws Exception {
                            final AudioTrackRenderer audioTrackRenderer;
                            mLock.readLock().lockInterruptibly();
                            try {
                                if (params.getCancelToken().isCanceled()) {
                                    return Defer.cancel();
                                }
                                audioTrackRenderer = mAudioTrackRenderer.get();
                            } finally {
                                mLock.readLock().unlock();
                            }
                            if (audioTrackRenderer == null) {
                                return Defer.cancel();
                            }

                            while (true) {
                                audioTrackRenderer.waitForStreamAvailable();
                                mLock.readLock().lockInterruptibly();
                                try {
                                    if (params.getCancelToken().isCanceled()) {
                                        return Defer.cancel();
                                    }
                                    workForOutputAudio(MediaEngine.this, mMediaSource,
                                            mPlayControl, audioTrackRenderer,
                                            mDisallowOutOfRangePlayback);
                                } finally {
                                    mLock.readLock().unlock();
                                }
                            }
                        }
                    }).finish(new FinishCallback<Void>() {
                        @Override
                        public void run(FinishParams<Void> params) {
                            if (params.getCancelToken().isCanceled()) {
                                return;
                            }
                            final Exception exception = params.getException();
                            if (exception != null) {
                                LoiLog.e("Error on audio renderer.", exception);
                            }
                        }
                    }).submitOn(mOutputAudioService);

            // Same input loop as in startVideo(); with the video renderer null here, workForInput
            // feeds and seeks only the audio track.
            mInputCanceller = Promises.when(new WhenCallback<Void>() {
                @Override
                public Deferred<Void> run(WhenParams params) throws Exception {
                    final InputState inputState = new InputState();
                    final VideoTrackRenderer videoTrackRenderer;
                    final AudioTrackRenderer audioTrackRenderer;
                    mLock.readLock().lockInterruptibly();
                    try {
                        if (params.getCancelToken().isCanceled()) {
                            return Defer.cancel();
                        }
                        videoTrackRenderer = mVideoTrackRenderer.get();
                        audioTrackRenderer = mAudioTrackRenderer.get();
                    } finally {
                        mLock.readLock().unlock();
                    }
                    if (videoTrackRenderer == null && audioTrackRenderer == null) {
                        return Defer.cancel();
                    }

                    while (true) {
                        mLock.readLock().lockInterruptibly();
                        try {
                            if (params.getCancelToken().isCanceled()) {
                                return Defer.cancel();
                            }
                            workForInput(MediaEngine.this, mMediaSource, mPlayControl,
                                    mPlaybackPosition,
                                    mIsPlaybackCompleted, mOnPlaybackCompletedListener, inputState,
                                    videoTrackRenderer, audioTrackRenderer);
                        } finally {
                            mLock.readLock().unlock();
                        }
                    }
                }
            }).finish(new FinishCallback<Void>() {
                @Override
                public void run(FinishParams<Void> params) {
                    if (params.getCancelToken().isCanceled()) {
                        return;
                    }
                    final Exception exception = params.getException();
                    if (exception != null) {
                        LoiLog.e("Error on video renderer.", exception);
                    }
                }
            }).submitOn(mInputService);

            // Set only after both workers have been submitted.
            mIsStarted.set(true);
        } catch (IOException e) {
            stop();

            throw e;
        }
    }

    /**
     * Cancels input first, then audio and video, then takes the write lock, which waits for any
     * running step to release its read lock, and closes and removes both renderers. Each canceller
     * is nulled after cancel, so calling again, or from close() before any start, does nothing
     * more.
     */
    public void stop() {
        mIsStarted.set(false);

        if (mInputCanceller != null) {
            mInputCanceller.cancel();
            mInputCanceller = null;
        }
        if (mOutputAudioCanceller != null) {
            mOutputAudioCanceller.cancel();
            mOutputAudioCanceller = null;
        }
        if (mOutputVideoCanceller != null) {
            mOutputVideoCanceller.cancel();
            mOutputVideoCanceller = null;
        }

        mLock.writeLock().lock();
        try {
            // getAndSet(null) under the write lock means a worker that fetches its renderer later
            // sees null and cancels itself.
            final VideoTrackRenderer oldVideoTrackRenderer = mVideoTrackRenderer.getAndSet(null);
            if (oldVideoTrackRenderer != null) {
                oldVideoTrackRenderer.close();
            }
            final AudioTrackRenderer oldAudioTrackRenderer = mAudioTrackRenderer.getAndSet(null);
            if (oldAudioTrackRenderer != null) {
                oldAudioTrackRenderer.close();
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public boolean isStarted() {
        return mIsStarted.get();
    }

    @Override
    public void setOnCurrentPositionChangedListener(OnCurrentPositionChangedListener listener) {
        mPlaybackPosition.setListener(listener);
    }

    @Override
    public void setOnPlaybackCompletedListener(OnPlaybackCompletedListener listener) {
        mOnPlaybackCompletedListener = listener;
    }

    @Override
    public void setOnPlayConfigChangedListener(OnPlayConfigChangedListener listener) {
        mOnPlayConfigChangedListener = listener;
    }

    /**
     * Taken from PlayControl; completion callbacks carry the generation held in the settings read
     * during that step.
     */
    @Override
    public int getGeneration() {
        return mPlayControl.getGeneration();
    }

    @Override
    public boolean isPlaybackCompleted() {
        return mIsPlaybackCompleted.get();
    }

    @Override
    public void play() {
        // Volume is applied before resuming, only when currently not playing and an audio renderer
        // exists.
        final AudioTrackRenderer r = mAudioTrackRenderer.get();
        if (r != null && !mPlayControl.isPlaying()) {
            r.applyCurrentVolume();
        }

        mPlayControl.play();
    }

    @Override
    public void pause() {
        mPlayControl.pause();
    }

    @Override
    public boolean isPlaying() {
        return mPlayControl.isPlaying();
    }

    @Override
    public void togglePlay() {
        // Same volume step as play() when the toggle will start playback.
        final AudioTrackRenderer r = mAudioTrackRenderer.get();
        if (r != null && !mPlayControl.isPlaying()) {
            r.applyCurrentVolume();
        }

        mPlayControl.togglePlay();
    }

    @Override
    public boolean isSeeking() {
        return mPlayControl.isSeeking();
    }

    @Override
    public void beginSeeking(long timeUs) {
        mPlayControl.beginSeeking(timeUs);
    }

    @Override
    public void endSeeking() {
        mPlayControl.endSeeking();
    }

    @Override
    public void seekTo(long timeUs) {
        mPlayControl.seekTo(timeUs);
    }

    @Override
    @NonNull
    public PlaybackRange getPlaybackRange() {
        return mPlayControl.getPlaybackRange();
    }

    /**
     * Only updates PlayControl; unlike the out-point setters it neither pauses nor seeks.
     */
    private PlaybackRange setInPoint(long inPointUs) {
        return mPlayControl.setInPoint(inPointUs);
    }

    /**
     * Pauses, flags completion and seeks to the new out point so that point is shown. When that
     * seek finishes, seekForInput finds the flag set and clears it instead of calling
     * handleRequestSeekToInPoint(). While flagged, the completion listener will not fire again.
     */
    private PlaybackRange setOutPoint(long outPointUs) {
        pause();
        mIsPlaybackCompleted.set(true);
        final PlaybackRange result = mPlayControl.setOutPoint(outPointUs);
        seekTo(outPointUs);
        return result;
    }

    /**
     * Uses the current playback time as the new in point without pausing or seeking.
     */
    private PlaybackRange applyCurrentToInPoint() {
        final long inPointUs = mPlaybackPosition.getCurrentTimeUs();
        return mPlayControl.setInPoint(inPointUs);
    }

    /**
     * Same steps as setOutPoint() but the out point is the current playback time.
     */
    private PlaybackRange applyCurrentToOutPoint() {
        pause();
        mIsPlaybackCompleted.set(true);
        final long outPointUs = mPlaybackPosition.getCurrentTimeUs();
        final PlaybackRange result = mPlayControl.setOutPoint(outPointUs);
        seekTo(outPointUs);
        return result;
    }

    @Override
    public long getCurrentTimeUs() {
        return mPlaybackPosition.getCurrentTimeUs();
    }

    @Override
    public long getDurationUs() {
        return mMediaSource.getDurationUs();
    }

    public boolean hasVideo() {
        return mMediaSource.getVideoTrackInfo() != null;
    }

    /**
     * Returns -1 when the source has no video track.
     */
    public int getVideoWidth() {
        final VideoTrackInfo trackInfo = mMediaSource.getVideoTrackInfo();
        if (trackInfo == null) {
            return -1;
        }
        return trackInfo.getVideoWidth();
    }

    /**
     * Returns -1 when the source has no video track.
     */
    public int getVideoHeight() {
        final VideoTrackInfo trackInfo = mMediaSource.getVideoTrackInfo();
        if (trackInfo == null) {
            return -1;
        }
        return trackInfo.getVideoHeight();
    }

    /**
     * Returns 0 when the source has no video track.
     */
    public int getVideoSurfaceRotation() {
        final VideoTrackInfo videoTrackInfo = mMediaSource.getVideoTrackInfo();
        if (videoTrackInfo == null) {
            return 0;
        }
        return videoTrackInfo.getVideoSurfaceRotation();
    }

    public boolean hasAudio() {
        return mMediaSource.getAudioTrackInfo() != null;
    }

    /**
     * Completion is saved as true also when an in-point seek is still requested, so restoring it
     * re-requests that seek.
     */
    public void saveStateTo(Bundle out) throws IOException {
        final boolean isPlaybackCompleted =
                mIsPlaybackCompleted.get() || mPlayControl.isSeekToInPointRequested();
        final long currentTime = getCurrentTimeUs();
        LoiLog.d("save state. currentTime=" + currentTime
                + ", isCompleted=" + isPlaybackCompleted);
        out.putLong(TAG_CURRENT_TIME, currentTime);
        out.putBoolean(TAG_IS_PLAYBACK_COMPLETED, isPlaybackCompleted);
    }

    /**
     * Does nothing unless both keys are present. Restores the position and the completed flag, and
     * when completed requests a seek to the in point so the next play starts there; a later
     * startVideo() or startAudio() seeks PlayControl to the restored position when no seek is
     * pending.
     */
    public void restoreStateFrom(Bundle in) throws IOException {
        if (!in.containsKey(TAG_CURRENT_TIME) || !in.containsKey(TAG_IS_PLAYBACK_COMPLETED)) {
            return;
        }
        final long currentTime = in.getLong(TAG_CURRENT_TIME);
        final boolean isPlaybackCompleted = in.getBoolean(TAG_IS_PLAYBACK_COMPLETED);
        LoiLog.d("restore state. currentTime=" + currentTime
                + ", isCompleted=" + isPlaybackCompleted);
        mPlaybackPosition.resetCurrentTimeUs(currentTime);
        mIsPlaybackCompleted.set(isPlaybackCompleted);
        if (isPlaybackCompleted) {
            mPlayControl.requestSeekToInPoint();
        }
    }

    /**
     * Listeners are cleared and the observer removed before stop(), so no callback runs during
     * teardown. shutdown() lets the executors finish their tasks without interrupting them. The
     * null checks also cover a close() from the constructor, where mInputService may still be
     * null.
     */
    @Override
    public void close() {
        mOnPlaybackCompletedListener = null;
        mOnPlayConfigChangedListener = null;
        mPlaybackPosition.setListener(null);
        if (mMediaSettingsAdapter != null) {
            mMediaSettingsAdapter.unregisterObserver(mMediaSettingsObserver);
        }
        stop();
        if (mInputService != null) {
            mInputService.shutdown();
            mInputService = null;
        }
        if (mOutputAudioService != null) {
            mOutputAudioService.shutdown();
            mOutputAudioService = null;
        }
        if (mOutputVideoService != null) {
            mOutputVideoService.shutdown();
            mOutputVideoService = null;
        }
        if (mMediaSource != null) {
            mMediaSource.close();
            mMediaSource = null;
        }
    }
}
