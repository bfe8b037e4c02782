/*
 * Immutable seek request for one time in microseconds, compared by value so two commands for the
 * same time are equal and hash alike.
 */
package tv.dratenix.media;

class SeekCommand
{
  //==============================================================================================
  // Fields
  //==============================================================================================

  final long seekTimeUs;

  //==============================================================================================
  // Constructors
  //==============================================================================================

  public SeekCommand(long seekTimeUs)
  {
    this.seekTimeUs = seekTimeUs;
  }

  //region Objects
  //==============================================================================================
  // Objects
  //==============================================================================================

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // An exact class match is required, so an instance of a subclass never equals a plain
    // SeekCommand.
    if (o == null || getClass() != o.getClass()) return false;

    SeekCommand that = (SeekCommand) o;

    return seekTimeUs == that.seekTimeUs;
  }

  @Override
  public int hashCode()
  {
    // Folds the long's high and low 32 bits together, as Long.hashCode does, so equal times give
    // equal hashes.
    return (int) (seekTimeUs ^ (seekTimeUs >>> 32));
  }
  //endregion
}
