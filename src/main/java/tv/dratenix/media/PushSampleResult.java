/*
 * Outcome of pushing one sample: NO, OK or END_OF_STREAM.
 */
package tv.dratenix.media;

enum PushSampleResult
{
  NO,
  OK,
  END_OF_STREAM,
}
