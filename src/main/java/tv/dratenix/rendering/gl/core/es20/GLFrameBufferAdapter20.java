package tv.dratenix.rendering.gl.core.es20;

import android.graphics.RectF;
import android.opengl.GLES20;

import tv.dratenix.rendering.gl.core.GLFrameBuffer;
import tv.dratenix.rendering.gl.core.GLFrameBufferAdapter;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.core.GLTexture;
import tv.dratenix.support.LoiLog;

/**
 * Framebuffer rendering into a texture, with a stencil buffer for the sprite's stencil steps.
 * OpenGL ES 2.0 has no multisample resolve, so drawing goes straight into the texture and flip has
 * nothing to do.
 */
final class GLFrameBufferAdapter20 implements GLFrameBufferAdapter, GLFrameBuffer
{
    /**
     * Logical drawing size; the buffer size below is the real pixel size of the texture and
     * stencil storage.
     */
    private final int mWidth;
    private final int mHeight;
    private final int mBufferWidth;
    private final int mBufferHeight;
    private final float mScaleX;
    private final float mScaleY;
    private GLTexture20 mTexture;
    private int mStencilBuffer;
    private int mHandle;
    private int mSavedState;

    GLFrameBufferAdapter20(int width, int height, int bufferWidth, int bufferHeight)
    {
        mWidth = width;
        mHeight = height;
        LoiLog.d("width=" + width + ", height=" + height + ", bufferWidth=" + bufferWidth + ", bufferHeight=" + bufferHeight);
        mBufferWidth = bufferWidth;
        mBufferHeight = bufferHeight;
        // Buffer pixels per logical unit: width 640 on a 1280-pixel buffer gives 2.0. A width of 0
        // gives Infinity or NaN here, not an exception.
        mScaleX = (float)bufferWidth / width;
        mScaleY = (float)bufferHeight / height;

        try
        {
            // Rows drawn into a framebuffer start at the bottom, so the texture is read flipped.
            mTexture = new GLTexture20(width, height, bufferWidth, bufferHeight, true);
            // Generated after the texture, so if this or any later step throws, close() also
            // deletes the texture.
            mStencilBuffer = GLUtils20.genRenderBuffer();
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mStencilBuffer);
            GLUtils20.throwIfHasError();
            try
            {
                // Stencil storage uses the buffer size, not the logical size, because ES 2.0
                // treats attachments of different sizes as incomplete.
                GLUtils20.renderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, bufferWidth, bufferHeight);
            }
            finally
            {
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
                GLUtils20.throwIfHasError();
            }
            mHandle = GLUtils20.genFramebuffer();

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mHandle);
            GLUtils20.throwIfHasError();
            try
            {
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTexture.getHandle(), 0);
                GLUtils20.throwIfHasError();
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, mStencilBuffer);
                GLUtils20.throwIfHasError();
                // Completeness can only be checked while this framebuffer is bound; a failure
                // carries the status code and reaches the catch below.
                final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
                if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
                {
                    throw new RuntimeException("Failed to initialize framebuffer object " + status);
                }
            }
            finally
            {
                // Restores the default framebuffer whether setup succeeded or not.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLUtils20.throwIfHasError();
            }
        }
        catch (final Exception error)
        {
            // close() skips zero handles and a null texture, so it can release a partly built
            // object.
            close();
            throw error;
        }
    }

    @Override
    public void beginDraw(GLSprite sprite)
    {
        // The returned state is kept for endDraw. Calls must pair, because a second beginDraw
        // before endDraw overwrites the saved state.
        mSavedState = sprite.bindFrameBuffer(this);
    }

    @Override
    public void endDraw(GLSprite sprite)
    {
        sprite.unbindFrameBuffer(mSavedState);
    }

    @Override
    public void flip(RectF surfaceSize)
    {
        // Drawing went straight into the texture.
    }

    /**
     * ES 2.0 has no framebuffer blit; this framebuffer is read through its texture.
     */
    @Override
    public void blit(int target, RectF rect)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public GLTexture getTexture()
    {
        return mTexture;
    }

    @Override
    public int getHandle()
    {
        return mHandle;
    }

    @Override
    public int getWidth()
    {
        return mWidth;
    }

    @Override
    public int getHeight()
    {
        return mHeight;
    }

    @Override
    public int getBufferWidth()
    {
        return mBufferWidth;
    }

    @Override
    public int getBufferHeight()
    {
        return mBufferHeight;
    }

    @Override
    public float getScaleX()
    {
        return mScaleX;
    }

    @Override
    public float getScaleY()
    {
        return mScaleY;
    }

    @Override
    public void close()
    {
        // The framebuffer is deleted before its attachments. Zeroed handles make repeated close()
        // calls do nothing.
        if (mHandle != 0)
        {
            GLUtils20.deleteFrameBuffer(mHandle);
            mHandle = 0;
        }

        if (mStencilBuffer != 0)
        {
            GLUtils20.deleteRenderBuffer(mStencilBuffer);
            mStencilBuffer = 0;
        }

        if (mTexture != null)
        {
            mTexture.close();
            mTexture = null;
        }
    }
}
