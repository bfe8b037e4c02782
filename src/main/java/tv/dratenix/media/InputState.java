/*
 * Mutable per-input decoder state: playing and end-of-stream flags, the current seek stage, a
 * pending seek command, and counters that cap how many frames a running seek may go through.
 */
package tv.dratenix.media;

import android.support.annotation.Nullable;

class InputState {
  private static final int MAX_SEEK_KEY_FRAME_COUNT = 2;
  private static final int MAX_SEEK_FRAME_COUNT = 600;

  private boolean mIsPlaying;
  private boolean mIsEOS;

  private SeekStage mSeekStage;
  private int mSeekKeyFrameCount;
  private int mSeekFrameCount;
  private @Nullable SeekCommand mSeekCommand;

  public InputState() {
    mSeekStage = SeekStage.IDLE;
  }

  //
  // Play Control
  //

  public boolean isPlaying() {
    return mIsPlaying;
  }

  public void setIsPlaying(boolean isPlaying) {
    mIsPlaying = isPlaying;
  }

  //
  // EOS
  //

  public boolean isEOS() {
    return mIsEOS;
  }

  public void setIsEOS(boolean isEOS) {
    mIsEOS = isEOS;
  }

  //
  // Seek Control
  //

  public SeekStage getSeekStage() {
    return mSeekStage;
  }

  public void setSeekStage(SeekStage seekStage) {
    // The counters reset only on entering RUNNING from another stage. Setting RUNNING again while
    // already running keeps them.
    if (mSeekStage != SeekStage.RUNNING && seekStage == SeekStage.RUNNING) {
      mSeekKeyFrameCount = 0;
      mSeekFrameCount = 0;
    }

    mSeekStage = seekStage;
  }

  /**
   * Counts one frame, plus one key frame when flagged. Returns true once two key frames or 600
   * frames have been counted, so the second key frame already returns true.
   */
  public boolean limitSeekFrameCount(boolean isKeyFrame) {
    if (isKeyFrame) {
      ++mSeekKeyFrameCount;
    }
    ++mSeekFrameCount;

    if (mSeekKeyFrameCount >= MAX_SEEK_KEY_FRAME_COUNT || mSeekFrameCount >= MAX_SEEK_FRAME_COUNT) {
      return true;
    }

    return false;
  }

  public boolean hasSeekKeyFrame() {
    return (mSeekKeyFrameCount > 0);
  }

  public int getSeekFrameCount() {
    return mSeekFrameCount;
  }

  @Nullable
  public SeekCommand getSeekCommand() {
    return mSeekCommand;
  }

  public void setSeekCommand(@Nullable SeekCommand seekCommand) {
    mSeekCommand = seekCommand;
  }
}
