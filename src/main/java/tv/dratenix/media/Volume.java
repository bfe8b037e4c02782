/*
 * Immutable mute flag and level that can travel through a Parcel; equality compares the flag, and
 * compares the level with Float.compare.
 */
package tv.dratenix.media;

import android.os.Parcel;
import android.os.Parcelable;

public final class Volume implements Parcelable {
    public final boolean isMute;
    public final float value;

    public Volume(boolean isMute, float value) {
        this.isMute = isMute;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Volume volume = (Volume) o;

        return isMute == volume.isMute
                && Float.compare(volume.value, value) == 0;

    }

    @Override
    public int hashCode() {
        int result = (isMute ? 1 : 0);
        // -0.0f is not != +0.0f, so both hash to 0, while Float.compare in equals tells them
        // apart; equal objects still share a hash.
        result = 31 * result + (value != +0.0f ? Float.floatToIntBits(value) : 0);
        return result;
    }

    protected Volume(Parcel in) {
        isMute = in.readByte() != 0;
        value = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The byte then the float must match the read order in the Parcel constructor.
        dest.writeByte((byte) (isMute ? 1 : 0));
        dest.writeFloat(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Volume> CREATOR = new Creator<Volume>() {
        @Override
        public Volume createFromParcel(Parcel in) {
            return new Volume(in);
        }

        @Override
        public Volume[] newArray(int size) {
            return new Volume[size];
        }
    };
}
