package tv.dratenix.rendering.gl.core.es30;

import android.graphics.RectF;
import android.opengl.GLES30;

import tv.dratenix.rendering.gl.core.GLFrameBuffer;
import tv.dratenix.rendering.gl.core.GLFrameBufferAdapter;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.core.GLTexture;
import tv.dratenix.support.LoiLog;

/**
 * Framebuffer rendering into a texture, with a depth-stencil buffer for the sprite's stencil
 * steps. When the sprite's multisample buffer has the same size, drawing goes there and flip
 * resolves the dirty area into the texture; otherwise drawing goes straight into the texture and
 * flip has nothing to do.
 */
final class GLFrameBufferAdapter30 implements GLFrameBufferAdapter, GLFrameBuffer
{
    private final int mWidth;
    private final int mHeight;
    private final int mBufferWidth;
    private final int mBufferHeight;
    private final float mScaleX;
    private final float mScaleY;
    /**
     * Shared by every adapter of the sprite and owned by the sprite, so close() leaves it alone.
     */
    private final GLMultiSampleFrameBuffer30 mMultiSampleBuffer;
    private GLTexture30 mTexture;
    private GLRenderBuffer30 mDepth24Stencil8;
    /**
     * Zero means no framebuffer: not generated yet, or already closed.
     */
    private int mHandle;
    /**
     * Holds what bindFrameBuffer returned in beginDraw and is handed back in endDraw. A second
     * beginDraw before endDraw overwrites it.
     */
    private int mSavedState;

    GLFrameBufferAdapter30(int width, int height, int bufferWidth, int bufferHeight, GLMultiSampleFrameBuffer30 multiSampleBuffer)
    {
        mWidth = width;
        mHeight = height;
        // The resolve copies pixels one to one, so the multisample buffer is used only for the
        // same logical size, and the texture then takes its buffer size.
        if (multiSampleBuffer != null && multiSampleBuffer.getWidth() == width && multiSampleBuffer.getHeight() == height)
        {
            mMultiSampleBuffer = multiSampleBuffer;
            bufferWidth = multiSampleBuffer.getBufferWidth();
            bufferHeight = multiSampleBuffer.getBufferHeight();
        }
        else
        {
            mMultiSampleBuffer = null;
        }
        LoiLog.d("width=" + width + ", height=" + height + ", bufferWidth=" + bufferWidth + ", bufferHeight=" + bufferHeight + ", multiSampling=" + (mMultiSampleBuffer != null));
        mBufferWidth = bufferWidth;
        mBufferHeight = bufferHeight;
        // Buffer pixels per logical unit, e.g. width 100 with bufferWidth 200 gives 2.0.
        mScaleX = (float)bufferWidth / width;
        mScaleY = (float)bufferHeight / height;

        try
        {
            // Rows drawn into a framebuffer start at the bottom, so the texture is read flipped.
            mTexture = new GLTexture30(width, height, bufferWidth, bufferHeight, true);
            // Sized like the texture's storage, so both attachments cover the same pixels.
            mDepth24Stencil8 = GLRenderBuffer30.createDepth24Stencil8(bufferWidth, bufferHeight);
            mHandle = GLUtils30.genFramebuffer();

            // Attachments go to whichever framebuffer is bound, so this one is bound first.
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mHandle);
            GLUtils30.throwIfHasError();
            try
            {
                GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, mTexture.getHandle(), 0);
                GLUtils30.throwIfHasError();
                GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_STENCIL_ATTACHMENT, GLES30.GL_RENDERBUFFER, mDepth24Stencil8.getHandle());
                GLUtils30.throwIfHasError();
                // Checked only after both attachments are in place.
                final int status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
                if (status != GLES30.GL_FRAMEBUFFER_COMPLETE)
                {
                    throw new RuntimeException("Failed to initialize framebuffer object " + status);
                }
            }
            finally
            {
                // Binds the default framebuffer, not whatever was bound before, and does so even
                // when the checks above throw.
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
                GLUtils30.throwIfHasError();
            }
        }
        catch (final Exception error)
        {
            // close() copes with a partial build, since each field is checked before it is freed.
            // The shared multisample buffer is not touched.
            close();
            throw error;
        }
    }

    @Override
    public void beginDraw(GLSprite sprite)
    {
        if (mMultiSampleBuffer != null)
        {
            mSavedState = sprite.bindFrameBuffer(mMultiSampleBuffer);
            // The multisample buffer is emptied by every resolve, so it starts from what the
            // texture already holds.
            sprite.drawTexture(mTexture, false);
        }
        else
        {
            mSavedState = sprite.bindFrameBuffer(this);
        }
    }

    @Override
    public void endDraw(GLSprite sprite)
    {
        sprite.unbindFrameBuffer(mSavedState);
    }

    @Override
    public void flip(RectF surfaceSize)
    {
        if (mMultiSampleBuffer != null)
        {
            // This framebuffer's handle is the resolve target, so the pixels land in mTexture.
            mMultiSampleBuffer.blit(mHandle, surfaceSize);
        }
    }

    /**
     * Only the multisample buffer is resolved by blitting; this one is read through its texture.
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
        // The framebuffer goes first, before the texture and renderbuffer attached to it.
        if (mHandle != 0)
        {
            GLUtils30.deleteFrameBuffer(mHandle);
            mHandle = 0;
        }

        if (mDepth24Stencil8 != null)
        {
            mDepth24Stencil8.close();
            mDepth24Stencil8 = null;
        }

        if (mTexture != null)
        {
            mTexture.close();
            mTexture = null;
        }
    }
}
