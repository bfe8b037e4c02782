/*
 * Decodes an audio track with MediaCodec and writes the 16-bit PCM output to an AudioTrack,
 * keeping a shared playback position in step. render is called repeatedly and handles one output
 * buffer per call. When the codec reports its output format, render builds a new AudioTrack.
 * Otherwise it drops buffers that end before the last sync time, or writes them and advances the
 * position. mPrevTimeUs holds either the end time of the last written buffer or a seek or sync
 * target, and is -1 after end of stream. The AudioTrack is created, re-voluming, replaced and
 * released under mAudioLock.
 */
package tv.dratenix.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import tv.dratenix.support.LoiLog;

class AudioTrackRenderer extends MediaTrackDecoder {
  /**
   * Sample rate, channel count and sample width, filled in on an output-format change. render
   * reads them only while an AudioTrack exists, which is after they are set.
   */
  private AudioSettings mAudioSettings;

  /**
   * Reused for every dequeue. Holds the offset, size, timestamp and flags of the current output
   * buffer.
   */
  private final MediaCodec.BufferInfo mBufferInfo;

  /**
   * Guards building, volume changes and release of the AudioTrack, so a volume change cannot reach
   * a track while it is being released.
   */
  private Lock mAudioLock;
  private final @Nullable VolumeAdapter mVolumeAdapter;
  /**
   * Null until the first output-format change and again after releaseAudioOut. render writes
   * nothing while it is null.
   */
  private AtomicReference<AudioTrack> mAudioOut;
  /**
   * Sync point in microseconds. A value of -1 means there is none, which turns off dropping.
   */
  private AtomicLong mPrevTimeUs = new AtomicLong(-1);

  // for before LOLLIPOP
  private byte[] mAudioBufferForBeforeLollipop;
  /**
   * Buffer array cached on platforms before LOLLIPOP. It is cleared on INFO_OUTPUT_BUFFERS_CHANGED
   * so the next lookup fetches it again.
   */
  private ByteBuffer[] mOutputBuffersForBeforeLollipop;

  public AudioTrackRenderer(@NonNull MediaTrackInfo videoTrackInfo,
                            @NonNull PlaybackPosition playbackPosition,
                            @Nullable VolumeAdapter volumeAdapter) throws IOException {
    super(videoTrackInfo, playbackPosition);
    mVolumeAdapter = volumeAdapter;
    mAudioLock = new ReentrantLock();
    mAudioOut = new AtomicReference<>();
    mBufferInfo = new MediaCodec.BufferInfo();
    mAudioSettings = new AudioSettings();

    try {
      codec.configure(videoTrackInfo.format, null, null, 0);
      codec.start();
      isStarted = true;
    } catch (RuntimeException e) {
      // On a configure or start failure, close runs the base close and releaseAudioOut before the
      // exception is rethrown.
      close();
      throw e;
    }
  }

  // Channel position bits of the output channel mask
  private static final int CHANNEL_OUT_FRONT_LEFT = 0x4;
  private static final int CHANNEL_OUT_FRONT_RIGHT = 0x8;
  private static final int CHANNEL_OUT_FRONT_CENTER = 0x10;
  private static final int CHANNEL_OUT_LOW_FREQUENCY = 0x20;
  private static final int CHANNEL_OUT_BACK_LEFT = 0x40;
  private static final int CHANNEL_OUT_BACK_RIGHT = 0x80;
  private static final int CHANNEL_OUT_FRONT_LEFT_OF_CENTER = 0x100;
  private static final int CHANNEL_OUT_FRONT_RIGHT_OF_CENTER = 0x200;
  private static final int CHANNEL_OUT_BACK_CENTER = 0x400;
  private static final int CHANNEL_OUT_SIDE_LEFT = 0x800;
  private static final int CHANNEL_OUT_SIDE_RIGHT = 0x1000;

  /**
   * Maps a decoded channel count to an AudioTrack output mask. Any count outside 1 to 8 gives 0.
   */
  private static int audioChannelOutMaskFromCount(int channelCount) {
    switch (channelCount) {
      case 1:
        return AudioFormat.CHANNEL_OUT_MONO;
      case 2:
        return AudioFormat.CHANNEL_OUT_STEREO;
      case 3: // support 3.0 channel
        return CHANNEL_OUT_FRONT_LEFT | CHANNEL_OUT_FRONT_RIGHT | CHANNEL_OUT_FRONT_CENTER;
      case 4:
        return AudioFormat.CHANNEL_OUT_QUAD;
      case 5: // support 5.0 channel
        return AudioFormat.CHANNEL_OUT_QUAD | CHANNEL_OUT_FRONT_CENTER;
      case 6:
        return AudioFormat.CHANNEL_OUT_5POINT1;
      case 7:  // support 6.1 channel
        return AudioFormat.CHANNEL_OUT_5POINT1 | CHANNEL_OUT_BACK_CENTER;
      // With eight channels, LOLLIPOP and later get the side-speaker layout. Earlier platforms get
      // the front-of-center layout.
      case 8:
        // only android 5.0 and over
        if ( Build.VERSION . SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        return CHANNEL_OUT_FRONT_LEFT
            | CHANNEL_OUT_FRONT_RIGHT
            | CHANNEL_OUT_FRONT_CENTER
            | CHANNEL_OUT_LOW_FREQUENCY
            | CHANNEL_OUT_BACK_LEFT
            | CHANNEL_OUT_BACK_RIGHT
            | CHANNEL_OUT_SIDE_LEFT
            | CHANNEL_OUT_SIDE_RIGHT;
        }else{
          return AudioFormat.CHANNEL_OUT_QUAD | CHANNEL_OUT_FRONT_CENTER | CHANNEL_OUT_LOW_FREQUENCY
              | CHANNEL_OUT_FRONT_LEFT_OF_CENTER | CHANNEL_OUT_FRONT_RIGHT_OF_CENTER;
        }
      default:
        return 0;
    }
  }
  //- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

  //
  // OutputBuffers Util
  //

  private ByteBuffer getOutputBuffer(int index) {
    // From LOLLIPOP on, the codec returns each buffer by index. Earlier, the whole array is
    // fetched once and reused until the codec reports that it changed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return codec.getOutputBuffer(index);
    } else {
      if (mOutputBuffersForBeforeLollipop == null) {
        mOutputBuffersForBeforeLollipop = codec.getOutputBuffers();
      }
      return mOutputBuffersForBeforeLollipop[index];
    }
  }

  @Override
  public void setSyncTime(long timeUs) {
    super.setSyncTime(timeUs);
    // Recording the sync time lets render drop decoded audio that ends before it.
    mPrevTimeUs.set(timeUs);
  }

  public boolean render(@NonNull final Player player,
                        @NonNull final PlaybackRange range,
                        final boolean looping) {

    // Waits up to 10000 microseconds (10 ms) for output. Negative results are status codes, not
    // buffer indices.
    int outputIndex = codec.dequeueOutputBuffer(mBufferInfo, 10000);
    if (outputIndex < 0) {
      return handleBufferIndexInfo(outputIndex);
    }

    // check is seek.
    if (isSeeking()) {
      setSeekStarted();
      playbackPosition.setWasSeek();

      // set sync time. (first frame pass)
      final SeekSettings seekSettings = getSeekSettings();
      // Only the first buffer after a seek sets the sync point. Its timestamp becomes both the
      // drop threshold and the reported current time.
      if (seekSettings != null && !seekSettings.isHandled) {
        seekSettings.isHandled = true;
        mPrevTimeUs.set(mBufferInfo.presentationTimeUs);
        playbackPosition.resetCurrentTimeUs(mPrevTimeUs.get());
      }

      codec.releaseOutputBuffer(outputIndex, false);

      // End of stream during a seek is passed on with false, mPrevTimeUs is kept, and render still
      // returns true.
      if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
        LoiLog.d("audio BUFFER_FLAG_END_OF_STREAM");
        handleEndOfStream(false);
      }
      return true;
    }


    final AudioTrack audioTrack = mAudioOut.get();

    // A buffer is written only when it has data, an AudioTrack exists and playback is not paused.
    // In every other case it is released unplayed.
    if (mBufferInfo.size > 0 && audioTrack != null && !isPaused()) {

      final long endTimeUs = mAudioSettings.getBufferEndTimeUs(
          mBufferInfo.presentationTimeUs, mBufferInfo.size);

      final long syncTimeUs = mPrevTimeUs.get();

      // A buffer that ends before the sync point is dropped. For example, with sync 1,000,000, a
      // buffer from 950,000 to 973,219 is skipped, while one ending after 1,000,000 is written
      // whole.
      if (syncTimeUs >= 0 && syncTimeUs > endTimeUs) {
        LoiLog.d("drop time=" + mBufferInfo.presentationTimeUs
                + "~" + endTimeUs + ", sync=" + mPrevTimeUs);
      } else {
        // The PCM data starts at mBufferInfo.offset, so the buffer is positioned there before size
        // bytes are written.
        ByteBuffer buf = getOutputBuffer(outputIndex);
        ((Buffer) buf).position(mBufferInfo.offset);

        // write pcm to AudioTrack
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // Blocking writes return only once all bytes are queued, which paces render to the
          // AudioTrack's playback.
          audioTrack.write(buf, mBufferInfo.size, AudioTrack.WRITE_BLOCKING, mBufferInfo.presentationTimeUs);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          audioTrack.write(buf, mBufferInfo.size, AudioTrack.WRITE_BLOCKING);
        } else {
          // copy buf to byte array
          // and write.
          if (mAudioBufferForBeforeLollipop == null) {
            LoiLog.d("alloc audio buffer.");
            mAudioBufferForBeforeLollipop = new byte[mBufferInfo.size];
          } else if (mAudioBufferForBeforeLollipop.length < mBufferInfo.size) {
            LoiLog.d("resize audio buffer.");
            mAudioBufferForBeforeLollipop = new byte[mBufferInfo.size];
          }
          buf.get(mAudioBufferForBeforeLollipop, 0, mBufferInfo.size);
          mAudioOut.get().write(mAudioBufferForBeforeLollipop, 0, mBufferInfo.size);
        }

        // The end of the written buffer becomes the new sync point and the reported position.
        mPrevTimeUs.set(endTimeUs);
        playbackPosition.notifyCurrentTimeUs(player, endTimeUs);

        // check over endTime
        if (handleOverPlaybackRange(range, endTimeUs, looping)) {
          LoiLog.d("audio over end time us."
              + " end time=" + range.outPointUs
              + ", current time=" + endTimeUs);
        }
      }
    } else if (isPaused()) {
      LoiLog.d("audio decoder paused.");
    }

    // Each dequeued buffer is released once. The seek branch releases its buffer and returns
    // before reaching this line.
    codec.releaseOutputBuffer(outputIndex, false);

    // At end of stream the sync point is cleared to -1 and render returns false.
    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
      LoiLog.d("audio BUFFER_FLAG_END_OF_STREAM");
      handleEndOfStream(true);
      mPrevTimeUs.set(-1);
      return false;
    }
    return true;
  }

  /**
   * Returns false for try-again-later and for any unhandled status code. Returns true when a
   * format change, or a buffer change before LOLLIPOP, was handled.
   */
  private boolean handleBufferIndexInfo(int bufIndex) {
    if (bufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
      return false;
    } else if (bufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
      LoiLog.d("audio INFO_OUTPUT_FORMAT_CHANGED");

      // The old AudioTrack is stopped and released before a new one matching the new format is
      // built.
      releaseAudioOut();

      MediaFormat format = codec.getOutputFormat();
      mAudioSettings.samplesPerSec = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      mAudioSettings.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      // The output is treated as 16-bit PCM: two bytes per sample in each channel.
      mAudioSettings.bytesPerSample = 2; // 16bit PCM

      int audioChannelMask
          = audioChannelOutMaskFromCount(mAudioSettings.channelCount);

      int bufferSize = AudioTrack.getMinBufferSize(
          mAudioSettings.samplesPerSec,
          audioChannelMask,
          AudioFormat.ENCODING_PCM_16BIT);

      LoiLog.d("sampleRate=" + mAudioSettings.samplesPerSec
          + ", channels=" + mAudioSettings.channelCount
          + ", bufferSize=" + bufferSize);

      // The volume is read before the lock is taken and applied before play, so the new track
      // starts at the current level.
      float current = getCurrentVolume();

      mAudioLock.lock();
      try {
        AudioTrack ao = new AudioTrack(
            AudioManager.STREAM_MUSIC,
            mAudioSettings.samplesPerSec,
            audioChannelMask,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize,
            AudioTrack.MODE_STREAM);
        unsafeApplyVolume(ao, current);

        ao.play();

        // Published only after play, so render never sees a track that has not been started.
        mAudioOut.set(ao);
      } finally {
        mAudioLock.unlock();
      }
      return true;
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
        && bufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
      LoiLog.d("audio INFO_OUTPUT_BUFFERS_CHANGED");
      mOutputBuffersForBeforeLollipop = null;
      return true;
    }

    return false;
  }

  /**
   * System mute or the adapter's mute flag gives 0. With no adapter the level is 1.0.
   */
  private float getCurrentVolume() {
    if (mVolumeAdapter == null) {
      return 1.0f;
    }

    if (mVolumeAdapter.isSystemMute()) {
      return 0.0f;
    }

    Volume volume = mVolumeAdapter.getVolume();

    if (volume.isMute) {
      return 0.0f;
    }

    return volume.value;
  }

  /**
   * Can be called while render runs. If no AudioTrack exists yet it does nothing, and the next
   * track built picks up the level.
   */
  public void applyCurrentVolume() {
    float current = getCurrentVolume();

    mAudioLock.lock();
    try {
      unsafeApplyVolume(mAudioOut.get(), current);
    } finally {
      mAudioLock.unlock();
    }
  }

  /**
   * Callers hold mAudioLock. A null track is ignored. Before LOLLIPOP the same gain is set on both
   * channels.
   */
  private void unsafeApplyVolume(AudioTrack audioTrack, float current) {
    LoiLog.d("[volume] unsafeApplyVolume = " + current);
    if (audioTrack != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        audioTrack.setVolume(current);
      } else {
        audioTrack.setStereoVolume(current, current);
      }
    }
  }

  private void releaseAudioOut() {
    mAudioLock.lock();

    try {
      // getAndSet clears the field before stop and release, so later reads of mAudioOut find null.
      AudioTrack a = mAudioOut.getAndSet(null);
      if (a != null) {
        a.stop();
        a.release();
      }
    } finally {
      mAudioLock.unlock();
    }
  }

  @Override
  public void close() {
    super.close();
    releaseAudioOut();
  }

  private static class AudioSettings {
    int samplesPerSec;
    int channelCount;
    int bytesPerSample;

    long getBufferEndTimeUs(long bufferTimeUs, int bufferSize) {
      // Bytes are divided by the frame size, then converted to time. For example, 4096 bytes of
      // stereo 16-bit audio is 1024 samples, which at 44100 Hz adds 1024 * 1000000 / 44100 = 23219
      // microseconds (integer division).
      long samples = bufferSize / (channelCount * bytesPerSample);
      return bufferTimeUs + samples * 1000000L / (long)samplesPerSec;
    }
  }
}
