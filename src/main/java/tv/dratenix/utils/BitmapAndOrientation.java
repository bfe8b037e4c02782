/*
 * Pairs a decoded Bitmap with its EXIF orientation tag, so that callers can get the displayed
 * size, the rotation and the flips from BitmapUtil without changing the pixels. It can be sent
 * through a Parcel. The bitmap is written and read first and the orientation second, and those two
 * orders must match.
 */
package tv.dratenix.utils;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public final class BitmapAndOrientation implements Parcelable {
    @NonNull
    private final Bitmap mBitmap;
    private final int mExifOrientation;

    public BitmapAndOrientation(@NonNull Bitmap bitmap, int exif_orientation) {
        mBitmap = bitmap;
        mExifOrientation = exif_orientation;
    }

    /**
     * Uses the normal EXIF orientation for a bitmap that needs no rotation or flip.
     */
    public BitmapAndOrientation(@NonNull Bitmap bitmap) {
        this(bitmap, ExifInterface.ORIENTATION_NORMAL);
    }

    protected BitmapAndOrientation(Parcel in) {
        mBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        mExifOrientation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mBitmap, flags);
        dest.writeInt(mExifOrientation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BitmapAndOrientation> CREATOR = new Creator<BitmapAndOrientation>() {
        @Override
        public BitmapAndOrientation createFromParcel(Parcel in) {
            return new BitmapAndOrientation(in);
        }

        @Override
        public BitmapAndOrientation[] newArray(int size) {
            return new BitmapAndOrientation[size];
        }
    };

    /**
     * Recycles the bitmap that getBitmap returns, so that instance must not be drawn afterwards.
     */
    public void recycle() {
        mBitmap.recycle();
    }

    @NonNull
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Passes the raw pixel width and height with the orientation to BitmapUtil, so a rotated
     * orientation can swap the sides.
     */
    public int getWidth() {
        return BitmapUtil.getWidth(mBitmap.getWidth(), mBitmap.getHeight(), mExifOrientation);
    }

    public int getHeight() {
        return BitmapUtil.getHeight(mBitmap.getWidth(), mBitmap.getHeight(), mExifOrientation);
    }

    public int getExifOrientation() {
        return mExifOrientation;
    }

    public int getRotationDegrees() {
        return BitmapUtil.getRotationDegrees(mExifOrientation);
    }

    public boolean shouldFlipHorizontal() {
        return BitmapUtil.shouldFlipHorizontal(mExifOrientation);
    }

    public boolean shouldFlipVertical() {
        return BitmapUtil.shouldFlipVertical(mExifOrientation);
    }
}
