/*
 * Immutable record of an image's width, height and MIME type, stored exactly as passed in without
 * any validation.
 */
package tv.dratenix.utils;

import android.support.annotation.NonNull;

public final class BitmapInfo {
    private final int mWidth;
    private final int mHeight;
    @NonNull
    private final String mMimeType;

    public BitmapInfo(int width, int height, @NonNull String mimeType) {
        mWidth = width;
        mHeight = height;
        mMimeType = mimeType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @NonNull
    public String getMimeType() {
        return mMimeType;
    }
}
