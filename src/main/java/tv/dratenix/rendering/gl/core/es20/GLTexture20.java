package tv.dratenix.rendering.gl.core.es20;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import tv.dratenix.rendering.gl.core.GLColorUtils;
import tv.dratenix.rendering.gl.core.GLTexture;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.BitmapAndOrientation;

/**
 * Texture on OpenGL ES 2.0, which has no pixel unpack buffer: updateTexture keeps the bitmap and
 * marks the texture dirty, and flip uploads it with texSubImage2D. All GL calls need a current
 * context on the calling thread.
 */
final class GLTexture20 implements GLTexture {
    /**
     * Logical drawing size. The raw size below is the stored pixel size, which can have its axes
     * swapped.
     */
    private final int mWidth;
    private final int mHeight;
    private final int mRawWidth;
    private final int mRawHeight;

    private int mHandle;
    private final float[] mVertexMatrix = new float[16];
    private final float[] mTextureMatrix = new float[16];
    /**
     * The bitmap given to updateTexture and not uploaded yet; flip uploads it and drops it.
     */
    private Bitmap mPendingBitmap;

    private GLTexture20(
            int width, int height, int bufferWidth, int bufferHeight,
            int rotation, boolean isHorizontalFlipped, boolean isVerticalFlipped
    ) {
        LoiLog.d("width=" + width + ", height=" + height + ", bufferWidth=" + bufferWidth + ", bufferHeight=" + bufferHeight);
        mWidth = width;
        mHeight = height;

        // Same geometry as GLTexture30: a quarter turn stores the buffer with its axes swapped.
        final boolean isVertical = (rotation == 90 || rotation == 270);
        // Example: a 1920x1080 buffer with rotation 90 is stored as 1080x1920.
        mRawWidth = isVertical ? bufferHeight : bufferWidth;
        mRawHeight = isVertical ? bufferWidth : bufferHeight;

        Matrix.setIdentityM(mVertexMatrix, 0);
        Matrix.scaleM(mVertexMatrix, 0, mWidth, mHeight, 1.0f);
        if (rotation != 0) {
            // Matrix calls post-multiply, so a vertex is shifted by -0.5, rotated and shifted
            // back. The unit quad turns about its centre before it is scaled to width x height.
            Matrix.translateM(mVertexMatrix, 0, 0.5f, 0.5f, 0.0f);
            Matrix.rotateM(mVertexMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(mVertexMatrix, 0, -0.5f, -0.5f, 0.0f);
        }

        Matrix.setIdentityM(mTextureMatrix, 0);
        if (isHorizontalFlipped) {
            // Maps u to 1 - u; for example 0.25 becomes 0.75.
            Matrix.translateM(mTextureMatrix, 0, 1.0f, 0.0f, 0.0f);
            Matrix.scaleM(mTextureMatrix, 0, -1.0f, 1.0f, 1.0f);
        }
        if (isVerticalFlipped) {
            // Maps v to 1 - v, the same way as the horizontal flip.
            Matrix.translateM(mTextureMatrix, 0, 0.0f, 1.0f, 0.0f);
            Matrix.scaleM(mTextureMatrix, 0, 1.0f, -1.0f, 1.0f);
        }

        mHandle = GLUtils20.genTexture();
        // The flag releases the texture only on failure without catching and rethrowing the
        // throwable.
        boolean success = false;
        try {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLUtils20.throwIfHasError();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHandle);
            GLUtils20.throwIfHasError();
            try {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // Each RGBA texel is 4 bytes, so every row length is a multiple of 4 and this
                // alignment never pads rows.
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
                GLUtils20.throwIfHasError();
                // ES 2.0 takes the unsized GL_RGBA as internal format.
                GLUtils20.texImage2D(
                        GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mRawWidth, mRawHeight,
                        0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
                );
            } finally {
                // Unbinding in finally leaves texture unit 0 with no texture even after a failed
                // allocation.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLUtils20.throwIfHasError();
            }
            success = true;
        } finally {
            if (!success) {
                close();
            }
        }
    }

    /*package*/ GLTexture20(int width, int height, int bufferWidth, int bufferHeight, boolean isVerticalFlipped) {
        this(width, height, bufferWidth, bufferHeight, 0, false, isVerticalFlipped);
    }

    /*package*/ static GLTexture20 create(int width, int height, int bufferWidth, int bufferHeight) {
        return new GLTexture20(width, height, bufferWidth, bufferHeight, 0, false, false);
    }

    /*package*/ static GLTexture20 create(BitmapAndOrientation bitmapAndOrientation) {
        // The config is checked before any GL object is created, so a wrong config leaves nothing
        // to release.
        GLColorUtils.ensureArgb8888(bitmapAndOrientation.getBitmap().getConfig());

        // Logical and buffer sizes are equal, so one texel covers one logical unit.
        final GLTexture20 texture = new GLTexture20(
                bitmapAndOrientation.getWidth(), bitmapAndOrientation.getHeight(),
                bitmapAndOrientation.getWidth(), bitmapAndOrientation.getHeight(),
                bitmapAndOrientation.getRotationDegrees(), bitmapAndOrientation.shouldFlipHorizontal(),
                bitmapAndOrientation.shouldFlipVertical());
        try {
            texture.updateTexture(bitmapAndOrientation.getBitmap());
            // Uploads now: the caller may recycle the bitmap once the texture is made.
            texture.flip();
            return texture;
        } catch (Throwable e) {
            texture.close();
            throw e;
        }
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public void updateTexture(Bitmap bitmap) {
        // Compared with the raw size: with rotation 90 and a 1920x1080 buffer, only a 1080x1920
        // bitmap is accepted.
        if (bitmap.getWidth() != mRawWidth || bitmap.getHeight() != mRawHeight) {
            throw new IllegalArgumentException("Invalid size.");
        }
        GLColorUtils.ensureArgb8888(bitmap.getConfig());
        // Only the reference is kept. The bitmap has to stay unrecycled and unchanged until flip()
        // uploads it, and a later call replaces an earlier one.
        mPendingBitmap = bitmap;
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public float[] getVertexMatrix() {
        return mVertexMatrix;
    }

    @Override
    public float[] getTextureMatrix() {
        return mTextureMatrix;
    }

    /**
     * Does nothing unless updateTexture ran since the last flip.
     */
    @Override
    public void flip() {
        final Bitmap bitmap = mPendingBitmap;
        if (bitmap != null) {
            // Cleared before uploading, so a failed upload is not tried again on the next flip.
            mPendingBitmap = null;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHandle);
            try {
                // Writes into the storage allocated in the constructor. updateTexture already
                // checked that the bitmap has that exact size.
                GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            } finally {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
        }
    }

    @Override
    public void close() {
        // Drops the pending bitmap so a flip after close() uploads nothing.
        mPendingBitmap = null;
        if (mHandle != 0) {
            GLUtils20.deleteTexture(mHandle);
            mHandle = 0;
        }
    }
}
