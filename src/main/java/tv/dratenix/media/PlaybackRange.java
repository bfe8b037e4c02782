/*
 * Immutable pair of in and out points in microseconds that compares by value and travels through
 * an Android Parcel. Neither constructor checks the order of the points, so getDurationUs turns
 * negative when outPointUs is below inPointUs. writeToParcel writes in then out, and the parcel
 * constructor reads them in that same order, which is how CREATOR rebuilds an equal range on the
 * receiving side.
 */
package tv.dratenix.media;

import android.os.Parcel;
import android.os.Parcelable;

public final class PlaybackRange implements Parcelable
{
  //==============================================================================================
  // Static
  //==============================================================================================

  public static final Creator<PlaybackRange> CREATOR = new Creator<PlaybackRange>()
  {
    @Override
    public PlaybackRange createFromParcel(Parcel parcel)
    {
      return new PlaybackRange(parcel);
    }

    @Override
    public PlaybackRange[] newArray(int size)
    {
      return new PlaybackRange[size];
    }
  };

  //==============================================================================================
  // Fields
  //==============================================================================================

  public final long inPointUs;

  public final long outPointUs;

  //==============================================================================================
  // Accessors
  //==============================================================================================

  public long getDurationUs()
  {
    // Example: in 2000000 and out 5000000 give 3000000 microseconds.
    return outPointUs - inPointUs;
  }

  //==============================================================================================
  // Constructors
  //==============================================================================================

  public PlaybackRange(long inPointUs, long outPointUs)
  {
    this.inPointUs = inPointUs;
    this.outPointUs = outPointUs;
  }

  /**
   * Reads must mirror writeToParcel's order; swapping them would exchange the two points after
   * unparcelling.
   */
  protected PlaybackRange(Parcel parcel)
  {
    this.inPointUs = parcel.readLong();
    this.outPointUs = parcel.readLong();
  }

  //region Objects
  //==============================================================================================
  // Objects
  //==============================================================================================

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PlaybackRange that = (PlaybackRange) o;

    if (inPointUs != that.inPointUs) return false;
    return outPointUs == that.outPointUs;
  }

  @Override
  public int hashCode()
  {
    int result = 0;
    // Each long is folded to 32 bits by XORing its high and low halves, as Long.hashCode does, so
    // ranges equal under equals hash alike.
    result = 31 * result + (int) (inPointUs ^ (inPointUs >>> 32));
    result = 31 * result + (int) (outPointUs ^ (outPointUs >>> 32));
    return result;
  }
  //endregion

  //region Parcelable
  //==============================================================================================
  // Parcelable
  //==============================================================================================

  @Override
  public int describeContents()
  {
    // Only two longs are written, so no special content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeLong(this.inPointUs);
    parcel.writeLong(this.outPointUs);
  }
  //endregion
}
