/*
 * Mutable package-visible record of a sample time, key-frame flags and the last key-frame time, in
 * microseconds.
 */
package tv.dratenix.media;

class SampleInfo
{
  //==============================================================================================
  // Fields
  //==============================================================================================

  boolean isKeyFrame;

  boolean hasKeyFrame;

  long lastKeyFrameUs;

  long sampleTimeUs;
}
