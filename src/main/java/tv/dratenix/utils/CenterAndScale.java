/*
 * An immutable value holding a center point and per-axis scale factors, which can be written to
 * and read back from a Parcel. IDENTITY has its center at 0.5, 0.5 and a scale of 1 on both axes.
 * writeToParcel and the Parcel constructor must keep the same field order, centerX, centerY,
 * scaleX, scaleY, or a round trip would mix up the values.
 */
package tv.dratenix.utils;

import android.os.Parcel;
import android.os.Parcelable;

public final class CenterAndScale implements Parcelable {

    /**
     * This reference is not final, so code elsewhere could reassign it.
     */
    public static CenterAndScale IDENTITY = new CenterAndScale(0.5f, 0.5f, 1, 1);

    public final float centerX;
    public final float centerY;
    public final float scaleX;
    public final float scaleY;

    @SuppressWarnings("WeakerAccess")
    public CenterAndScale(final float centerX, final float centerY, final float scaleX, final float scaleY) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    protected CenterAndScale(Parcel in) {
        this.centerX = in.readFloat();
        this.centerY = in.readFloat();
        this.scaleX = in.readFloat();
        this.scaleY = in.readFloat();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final CenterAndScale o = (CenterAndScale) other;

        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike the ==
        // operator.
        if (Float.compare(o.centerX, centerX) != 0) {
            return false;
        }
        if (Float.compare(o.centerY, centerY) != 0) {
            return false;
        }
        if (Float.compare(o.scaleX, scaleX) != 0) {
            return false;
        }
        return Float.compare(o.scaleY, scaleY) == 0;
    }

    @Override
    public int hashCode() {
        // Both +0.0 and -0.0 compare equal to +0.0f here, so either zero hashes to 0. This stays
        // consistent with equals, because values that equals treats as different may share a hash.
        int result = centerX != +0.0f ? Float.floatToIntBits(centerX) : 0;
        result = 31 * result + (centerY != +0.0f ? Float.floatToIntBits(centerY) : 0);
        result = 31 * result + (scaleX != +0.0f ? Float.floatToIntBits(scaleX) : 0);
        result = 31 * result + (scaleY != +0.0f ? Float.floatToIntBits(scaleY) : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.centerX);
        dest.writeFloat(this.centerY);
        dest.writeFloat(this.scaleX);
        dest.writeFloat(this.scaleY);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<CenterAndScale> CREATOR = new Parcelable.Creator<CenterAndScale>() {
        @Override
        public CenterAndScale createFromParcel(Parcel source) {
            return new CenterAndScale(source);
        }

        @Override
        public CenterAndScale[] newArray(int size) {
            return new CenterAndScale[size];
        }
    };
}
