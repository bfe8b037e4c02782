/*
 * Holds at most one Bitmap and recycles it on close unless ownership was taken back with detach.
 */
package tv.dratenix.utils;

import android.graphics.Bitmap;

import java.io.Closeable;

public class BitmapContainer implements Closeable {
    private Bitmap mBitmap;

    public BitmapContainer() {
    }

    public BitmapContainer(Bitmap src) {
        mBitmap = src;
    }

    /**
     * Throws NullPointerException when empty, rather than returning null.
     */
    public Bitmap get() {
        if (mBitmap == null) {
            throw new NullPointerException();
        }
        return mBitmap;
    }

    /**
     * Refuses to replace a held bitmap, so the old one is never silently dropped without being
     * recycled.
     */
    public void attach(Bitmap bitmap) {
        if (mBitmap != null) {
            throw new UnsupportedOperationException();
        }
        mBitmap = bitmap;
    }

    public Bitmap detach() {
        final Bitmap bitmap = mBitmap;
        mBitmap = null;
        return bitmap;
    }

    @Override
    public void close() {
        final Bitmap bitmap = detach();
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
