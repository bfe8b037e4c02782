package tv.dratenix.rendering.gl.core.es20;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import tv.dratenix.rendering.gl.core.GLTextureExternalOes;
import tv.dratenix.support.LoiLog;

/**
 * Texture fed by a SurfaceTexture, for example from a camera or a decoder. Frames arrive on the
 * producer's thread and are latched by flip on the GL thread.
 */
final class GLTextureExternalOes20 implements GLTextureExternalOes {
    /**
     * Logical drawing size. The producer buffer may have its axes swapped relative to it.
     */
    private final int mWidth;
    private final int mHeight;

    private int mHandle;
    private final float[] mVertexMatrix = new float[16];
    private final float[] mTextureMatrix = new float[16];
    private SurfaceTexture mSurfaceTexture;

    /**
     * Atomic because the frame listener may run on another thread than the one calling flip.
     */
    private AtomicBoolean mIsDirty;
    /**
     * Becomes true on the first frame and is never cleared, unlike mIsDirty.
     */
    private AtomicBoolean mIsAvailable;
    private AtomicLong mTimestamp;

    GLTextureExternalOes20(int width, int height, int bufferWidth, int bufferHeight, int rotation) {
        mWidth = width;
        mHeight = height;

        // Created before the SurfaceTexture exists, so the frame listener never sees null fields.
        mIsDirty = new AtomicBoolean();
        mIsAvailable = new AtomicBoolean();
        mTimestamp = new AtomicLong();

        final boolean isVertical = (rotation == 90 || rotation == 270);
        // The producer buffer is sized with axes swapped for 90 and 270 degrees, in the same way
        // as GLTexture20.
        final int surfaceWidth = isVertical ? bufferHeight : bufferWidth;
        final int surfaceHeight = isVertical ? bufferWidth : bufferHeight;
        LoiLog.d("width=" + width + ", height=" + height + ", surfaceWidth=" + surfaceWidth + ", surfaceHeight=" + surfaceHeight + ", rotation=" + rotation);

        final float[] vertexMatrix = mVertexMatrix;
        Matrix.setIdentityM(vertexMatrix, 0);
        // Scales the unit quad to the logical size and rotates it about its centre, matching
        // GLTexture20.
        Matrix.scaleM(vertexMatrix, 0, mWidth, mHeight, 1.0f);
        if (rotation != 0) {
            Matrix.translateM(vertexMatrix, 0, 0.5f, 0.5f, 0.0f);
            Matrix.rotateM(vertexMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(vertexMatrix, 0, -0.5f, -0.5f, 0.0f);
        }

        // Stays identity until the first flip replaces it with the SurfaceTexture transform.
        Matrix.setIdentityM(mTextureMatrix, 0);

        mHandle = GLUtils20.genTexture();
        {
            boolean success = false;
            try {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLUtils20.throwIfHasError();
                GLES20.glBindTexture(GLUtils20.GL_TEXTURE_EXTERNAL_OES, mHandle);
                GLUtils20.throwIfHasError();
                try {
                    // External OES textures accept only nearest or linear filtering and
                    // clamp-to-edge wrapping, so mipmap filters or repeat cannot be used here.
                    GLES20.glTexParameteri(
                            GLUtils20.GL_TEXTURE_EXTERNAL_OES,
                            GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR
                    );
                    GLES20.glTexParameteri(
                            GLUtils20.GL_TEXTURE_EXTERNAL_OES,
                            GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR
                    );
                    GLES20.glTexParameteri(
                            GLUtils20.GL_TEXTURE_EXTERNAL_OES,
                            GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE
                    );
                    GLES20.glTexParameteri(
                            GLUtils20.GL_TEXTURE_EXTERNAL_OES,
                            GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE
                    );
                    GLUtils20.throwIfHasError();
                } finally {
                    GLES20.glBindTexture(GLUtils20.GL_TEXTURE_EXTERNAL_OES, 0);
                    GLUtils20.throwIfHasError();
                }

                // The SurfaceTexture is created only after the texture parameters succeed. If this
                // or a later step throws, close releases both objects.
                mSurfaceTexture = new SurfaceTexture(mHandle);
                // Applies when the producer does not choose its own buffer size.
                mSurfaceTexture.setDefaultBufferSize(surfaceWidth, surfaceHeight);
                mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        mIsDirty.set(true);
                        mIsAvailable.set(true);
                    }
                });
                success = true;
            } finally {
                if (!success) {
                    // close() skips a null SurfaceTexture and a zero handle, so it works at any
                    // point of a partial setup.
                    close();
                }
            }
        }
    }

    @Override
    public int getHandle() {
        return mHandle;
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
    public float[] getVertexMatrix() {
        return mVertexMatrix;
    }

    @Override
    public float[] getTextureMatrix() {
        return mTextureMatrix;
    }

    @Override
    public boolean isAvailable() {
        // Stays true after flip() latches a frame, so it tells whether any frame has arrived, not
        // whether a new one is waiting.
        return mIsAvailable.get();
    }

    @Override
    public boolean isDirty() {
        return mIsDirty.get();
    }

    @Override
    public long getTimestamp() {
        return mTimestamp.get();
    }

    /**
     * Latches at most one new frame per call. Clearing the flag first means a frame that arrives
     * during updateTexImage sets it again and is picked up by the next flip.
     */
    @Override
    public void flip() {
        if (mIsDirty.getAndSet(false)) {
            // Must run on the thread whose GL context holds this texture, because it binds the
            // latched frame to the texture.
            mSurfaceTexture.updateTexImage();
            // The latched frame's timestamp from the producer, in nanoseconds; it stays 0 until
            // the first flip.
            mTimestamp.set(mSurfaceTexture.getTimestamp());
            // Overwrites all 16 values, so the mirror below is applied once per frame and never
            // builds up across flips.
            mSurfaceTexture.getTransformMatrix(mTextureMatrix);
            // Appends a vertical mirror (v becomes 1 - v) to the producer's transform.
            Matrix.translateM(mTextureMatrix, 0, 0.0f, 1.0f, 0.0f);
            Matrix.scaleM(mTextureMatrix, 0, 1.0f, -1.0f, 1.0f);
        }
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    @Override
    public void close() {
        if (mSurfaceTexture != null) {
            // The listener is removed before release so no late callback touches this closed
            // object.
            mSurfaceTexture.setOnFrameAvailableListener(null);
            // Released before the texture is deleted, because the SurfaceTexture was created on
            // this texture name.
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mHandle != 0) {
            GLUtils20.deleteTexture(mHandle);
            mHandle = 0;
        }
    }
}
