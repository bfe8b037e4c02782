/*
 * Renders into a multisampled offscreen target and resolves chosen regions into another
 * framebuffer. The constructor creates a color and a 24-bit depth / 8-bit stencil multisample
 * render buffer at buffer size, attaches both to a new framebuffer and checks completeness.
 * Callers work in logical width/height units; blit maps a logical rectangle to buffer pixels with
 * the scale factors, copies it, then clears the multisample color. getTexture returns null because
 * only render buffers back it.
 */
package tv.dratenix.rendering.gl.core.es30;

import android.graphics.RectF;
import android.opengl.GLES30;

import tv.dratenix.rendering.gl.core.GLFrameBuffer;
import tv.dratenix.rendering.gl.core.GLTexture;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.Math2D;

final class GLMultiSampleFrameBuffer30 implements GLFrameBuffer
{
    private final int mWidth;
    private final int mHeight;
    /**
     * Buffer pixels per logical unit; a 400 wide target with an 800 wide buffer gives 2.0.
     */
    private final float mScaleX;
    private final float mScaleY;
    private final int mBufferWidth;
    private final int mBufferHeight;
    private GLRenderBuffer30 mColorBuffer;
    private GLRenderBuffer30 mDepth24Stencil8;
    private int mHandle;

    GLMultiSampleFrameBuffer30(int width, int height, int bufferWidth, int bufferHeight)
    {
        LoiLog.d("width=" + width + ", height=" + height + ", bufferWidth=" + bufferWidth + ", bufferHeight=" + bufferHeight);
        mWidth = width;
        mHeight = height;
        mScaleX = (float)bufferWidth / width;
        mScaleY = (float)bufferHeight / height;
        mBufferWidth = bufferWidth;
        mBufferHeight = bufferHeight;

        try
        {
            mColorBuffer = GLRenderBuffer30.createMultisampleColorBuffer(mBufferWidth, mBufferHeight);
            mDepth24Stencil8 = GLRenderBuffer30.createMultisampleDepth24Stencil8(mBufferWidth, mBufferHeight);
            // Generated after both render buffers exist, so if either allocation throws, mHandle
            // is still 0 and close skips it.
            mHandle = GLUtils30.genFramebuffer();

            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mHandle);
            GLUtils30.throwIfHasError();
            try
            {
                GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_STENCIL_ATTACHMENT, GLES30.GL_RENDERBUFFER, mDepth24Stencil8.getHandle());
                GLUtils30.throwIfHasError();
                GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_RENDERBUFFER, mColorBuffer.getHandle());
                GLUtils30.throwIfHasError();
                final int status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
                if (status != GLES30.GL_FRAMEBUFFER_COMPLETE)
                {
                    throw new RuntimeException("Failed to initialize multi sample framebuffer object " + status);
                }
            }
            finally
            {
                // Resets the binding to 0 even when the completeness check throws, so the catch
                // below closes with the default framebuffer bound.
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
                GLUtils30.throwIfHasError();
            }
        }
        catch (final Exception error)
        {
            // Releases whatever was created so far; the null and zero checks in close skip the
            // parts not yet made.
            close();
            throw error;
        }
    }

    @Override
    public void blit(int destFrameBuffer, RectF bounds)
    {
        if (bounds.isEmpty())
        {
            return;
        }

        // bounds 를 버퍼 좌표(아래쪽이 원점)로 변환하고 1픽셀 여유를 둔다.
        final int left = Math2D.clamp(Math.round(bounds.left * mScaleX - 1), 0, mBufferWidth);
        // Logical y grows downward but GL rows grow upward, so y is flipped: with buffer height
        // 800, scaleY 2 and bounds.bottom 100, bottom is 800 - 200 - 1 = 599. Clamping to the
        // buffer edges can leave an empty range, handled below.
        final int bottom = Math2D.clamp(Math.round(mBufferHeight - bounds.bottom * mScaleY - 1), 0, mBufferHeight);
        final int right = Math2D.clamp(Math.round(bounds.right * mScaleX + 1), 0, mBufferWidth);
        final int top = Math2D.clamp(Math.round(mBufferHeight - bounds.top * mScaleY + 1), 0, mBufferHeight);

        // 복사할 영역이 없으면 아무것도 하지 않는다.
        if (right - left <= 0 || top - bottom <= 0)
        {
            return;
        }

        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, destFrameBuffer);
        try
        {
            GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, mHandle);
            try
            {
                // Source and destination rectangles are identical, as a multisample resolve in
                // GLES 3.0 requires, so the destination must share this buffer's pixel
                // coordinates. Only color is copied; depth and stencil stay behind.
                GLES30.glBlitFramebuffer(left, bottom, right, top, left, bottom, right, top, GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
            }
            finally
            {
                GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, 0);
            }
        }
        finally
        {
            // 복사 후 멀티 샘플 버퍼를 비운다.
            GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, mHandle);
            try
            {
                // Clears the whole multisample color buffer with the current clear color, not just
                // the copied region, and runs even if the blit throws.
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            }
            finally
            {
                GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0);
            }
        }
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
    public void close()
    {
        // Deletes the framebuffer before its attachments; each field is reset so a repeated close
        // does nothing.
        if (mHandle != 0)
        {
            GLUtils30.deleteFrameBuffer(mHandle);
            mHandle = 0;
        }

        if (mColorBuffer != null)
        {
            mColorBuffer.close();
            mColorBuffer = null;
        }

        if (mDepth24Stencil8 != null)
        {
            mDepth24Stencil8.close();
            mDepth24Stencil8 = null;
        }
    }

    @Override
    public GLTexture getTexture()
    {
        return null;
    }
}
