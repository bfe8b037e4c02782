/*
 * Stages of a seek: IDLE, WAITING and RUNNING.
 */
package tv.dratenix.media;

enum SeekStage
{
  IDLE,
  WAITING,
  RUNNING,
}
