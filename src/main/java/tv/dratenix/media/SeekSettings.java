/*
 * Seek request holding a direction and a target time in microseconds, plus a handled flag that
 * starts false.
 */
package tv.dratenix.media;

class SeekSettings
{
  //==============================================================================================
  // Fields
  //==============================================================================================

  final SeekMode mode;

  final long targetTimeUs;

  /**
   * Volatile, so a change made on one thread is visible to reads on another without a lock.
   */
  volatile boolean isHandled;

  //==============================================================================================
  // Constructors
  //==============================================================================================

  public SeekSettings(SeekMode mode, long targetTimeUs)
  {
    this.mode = mode;
    this.targetTimeUs = targetTimeUs;
    this.isHandled = false;
  }
}
