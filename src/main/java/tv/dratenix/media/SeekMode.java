/*
 * Seek direction: REWIND moves backwards, FAST_FORWARD forwards.
 */
package tv.dratenix.media;

enum SeekMode
{
  REWIND,
  FAST_FORWARD,
}
