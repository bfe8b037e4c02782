/*
 * Wraps a GL_TEXTURE_2D RGBA8 texture that is filled from bitmaps through a pixel unpack buffer,
 * and carries fixed vertex and texture matrices for rotation and flipping. The constructor builds
 * both matrices and allocates empty texture storage at the rotation-adjusted buffer size.
 * updateTexture checks a bitmap against that size, copies it into a GLPixelBuffer30 created on
 * first use, and marks the texture dirty. A later flip, which issues GL calls and so needs the
 * current context, copies that buffer into the texture only when it is dirty. close frees both the
 * texture name and the buffer, and can be repeated because it clears each field after freeing it.
 */
package tv.dratenix.rendering.gl.core.es30;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.io.IOException;

import tv.dratenix.promise.Detachable;
import tv.dratenix.rendering.gl.core.GLColorUtils;
import tv.dratenix.rendering.gl.core.GLTexture;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.BitmapAndOrientation;

final class GLTexture30 implements GLTexture {
    /**
     * Display size. It scales the unit quad in the vertex matrix and is what getWidth and
     * getHeight report, so it can differ from the stored pixel size below.
     */
    private final int mWidth;
    private final int mHeight;
    /**
     * Pixel size of the texture storage and of every bitmap that updateTexture accepts. It is the
     * buffer size with width and height swapped for a 90 or 270 degree rotation.
     */
    private final int mRawWidth;
    private final int mRawHeight;

    private int mHandle;
    private final float[] mVertexMatrix = new float[16];
    private final float[] mTextureMatrix = new float[16];
    /**
     * Set by updateTexture and cleared by flip, so each update is copied into the texture at most
     * once.
     */
    private boolean mIsDirty;
    private GLPixelBuffer30 mBuffer;

    private GLTexture30(
            int width, int height, int bufferWidth, int bufferHeight,
            int rotation, boolean isHorizontalFlipped, boolean isVerticalFlipped
    ) {
        LoiLog.d("width=" + width + ", height=" + height + ", bufferWidth=" + bufferWidth + ", bufferHeight=" + bufferHeight);
        mWidth = width;
        mHeight = height;

        // For a 1920x1080 buffer with rotation 90 the storage becomes 1080x1920. Any rotation
        // other than 90 or 270 keeps the order unchanged.
        final boolean isVertical = (rotation == 90 || rotation == 270);
        mRawWidth = isVertical ? bufferHeight : bufferWidth;
        mRawHeight = isVertical ? bufferWidth : bufferHeight;

        final float[] matrix = mVertexMatrix;
        Matrix.setIdentityM(matrix, 0);
        // Android Matrix calls post-multiply, so the steps act on a vertex in reverse order: shift
        // the unit quad so it is centred on the origin, rotate about z, shift it back, then scale
        // to width x height. With rotation 90, corner (1,0) goes to (0.5,-0.5), then (0.5,0.5),
        // then (1,1), and ends at (width,height).
        Matrix.scaleM(matrix, 0, mWidth, mHeight, 1.0f);
        if (rotation != 0) {
            Matrix.translateM(matrix, 0, 0.5f, 0.5f, 0.0f);
            Matrix.rotateM(matrix, 0, rotation, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(matrix, 0, -0.5f, -0.5f, 0.0f);
        }

        Matrix.setIdentityM(mTextureMatrix, 0);
        // Each flip maps a coordinate c to 1 - c on its own axis (scale by -1, then shift by 1).
        // For example, s=0.25 is sampled at 0.75. Applying both flips mirrors the texture on both
        // axes.
        if (isHorizontalFlipped) {
            Matrix.translateM(mTextureMatrix, 0, 1.0f, 0.0f, 0.0f);
            Matrix.scaleM(mTextureMatrix, 0, -1.0f, 1.0f, 1.0f);
        }
        if (isVerticalFlipped) {
            Matrix.translateM(mTextureMatrix, 0, 0.0f, 1.0f, 0.0f);
            Matrix.scaleM(mTextureMatrix, 0, 1.0f, -1.0f, 1.0f);
        }

        // The name is created before the try block, so if genTexture throws there is nothing for
        // close to free.
        mHandle = GLUtils30.genTexture();
        {
            boolean success = false;
            try {
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
                GLUtils30.throwIfHasError();
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mHandle);
                GLUtils30.throwIfHasError();
                try {
                    GLES30.glTexParameteri(
                            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR
                    );
                    GLES30.glTexParameteri(
                            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR
                    );
                    GLES30.glTexParameteri(
                            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE
                    );
                    GLES30.glTexParameteri(
                            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE
                    );
                    // RGBA8 rows are always a multiple of four bytes, so an unpack alignment of 4
                    // adds no padding between rows.
                    GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 4);
                    GLUtils30.throwIfHasError();
                    // A null pixel argument only reserves mRawWidth x mRawHeight storage. The
                    // pixels arrive later through flip.
                    GLUtils30.texImage2D(
                            GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, mRawWidth, mRawHeight,
                            0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null
                    );
                } finally {
                    // Unbinding in finally leaves GL_TEXTURE_2D unbound even when a parameter call
                    // or the allocation throws.
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
                    GLUtils30.throwIfHasError();
                }
                success = true;
            } finally {
                if (!success) {
                    // On any failure, close deletes the half-built texture name before the
                    // exception leaves the constructor.
                    close();
                }
            }
        }
    }

    /*package*/ GLTexture30(int width, int height, int bufferWidth, int bufferHeight) {
        this(width, height, bufferWidth, bufferHeight, 0, false, false);
    }

    /*package*/ GLTexture30(int width, int height, int bufferWidth, int bufferHeight, boolean isVerticalFlipped) {
        this(width, height, bufferWidth, bufferHeight, 0, false, isVerticalFlipped);
    }

    /*package*/ static GLTexture30 create(BitmapAndOrientation bitmapAndOrientation) {
        // The bitmap config is checked before any GL work, so an unsupported config fails without
        // allocating a texture.
        GLColorUtils.ensureArgb8888(bitmapAndOrientation.getBitmap().getConfig());

        // The new texture is held by a Detachable that the try-with-resources block closes on the
        // way out, whether or not the upload throws. The returned instance comes from detach().
        try (Detachable<GLTexture30> resource = new Detachable<>(
                new GLTexture30(bitmapAndOrientation.getWidth(), bitmapAndOrientation.getHeight(),
                        bitmapAndOrientation.getWidth(), bitmapAndOrientation.getHeight(),
                        bitmapAndOrientation.getRotationDegrees(), bitmapAndOrientation.shouldFlipHorizontal(),
                        bitmapAndOrientation.shouldFlipVertical()))
        ) {
            resource.ref().updateTexture(bitmapAndOrientation.getBitmap());
            return resource.detach();
        } catch (IOException e) {
            // Only the Detachable's methods can raise this checked exception here, and it is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private void ensureSameSize(int width, int height) {
        // The bitmap must match the stored pixel size, not the display size, because the pixel
        // buffer and the texture storage were both sized from mRawWidth and mRawHeight.
        if (width != mRawWidth || height != mRawHeight) {
            throw new IllegalArgumentException("Invalid size.");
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
        ensureSameSize(bitmap.getWidth(), bitmap.getHeight());
        GLColorUtils.ensureArgb8888(bitmap.getConfig());
        // The buffer is created on the first update and reused by every later one at the same
        // size.
        if (mBuffer == null) {
            mBuffer = new GLPixelBuffer30(mRawWidth, mRawHeight);
        }
        mBuffer.update(bitmap);
        mIsDirty = true;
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

    @Override
    public void flip() {
        // When the flag is false this method does nothing. That also keeps mBuffer from being
        // dereferenced before the first updateTexture has created it.
        if (mIsDirty) {
            mIsDirty = false;
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mHandle);
            try {
                // While a pixel unpack buffer is bound, the null data argument of glTexSubImage2D
                // is read as offset 0 into that buffer. The copy therefore runs inside GL, from
                // the buffer that updateTexture filled.
                GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, mBuffer.getHandle());
                try {
                    GLES30.glTexSubImage2D(
                            GLES30.GL_TEXTURE_2D, 0, 0, 0, mBuffer.getWidth(), mBuffer.getHeight(),
                            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null
                    );
                } finally {
                    // Both bindings are reset in finally, so later uploads from client memory are
                    // not read as offsets into this buffer.
                    GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0);
                }
            } finally {
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            }
        }
    }

    @Override
    public void close() {
        // A handle of zero marks a texture that was freed or never created, which makes repeated
        // close calls harmless.
        if (mHandle != 0) {
            GLUtils30.deleteTexture(mHandle);
            mHandle = 0;
        }
        if (mBuffer != null) {
            mBuffer.close();
            mBuffer = null;
        }
    }
}
