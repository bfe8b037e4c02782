/*
 * Holds a GL pixel unpack buffer sized for a width by height image at 4 bytes per pixel and copies
 * bitmaps into it by handle. Storage is reserved once at construction, the binding is reset to 0
 * afterwards, and a failure deletes the handle before rethrowing.
 */
package tv.dratenix.rendering.gl.core.es30;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import tv.dratenix.rendering.gl.core.GLResource;
import tv.dratenix.support.LoiLog;

final class GLPixelBuffer30 implements GLResource
{
    private int mHandle;
    private final int mWidth;
    private final int mHeight;

    // 픽셀당 4바이트 크기의 픽셀 언팩 버퍼를 만든다.
    GLPixelBuffer30(int width, int height)
    {
        LoiLog.d("width=" + width + ", height=" + height);
        mWidth = width;
        mHeight = height;
        mHandle = GLUtils30.genBuffer();

        try
        {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, mHandle);
            GLUtils30.throwIfHasError();
            try
            {
                // Reserved without data; 256 by 256 pixels gives 262144 bytes.
                GLES30.glBufferData(GLES30.GL_PIXEL_UNPACK_BUFFER, width * height * 4, null, GLES30.GL_DYNAMIC_DRAW);
            }
            finally
            {
                GLES30.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0);
                GLUtils30.throwIfHasError();
            }
        }
        catch (final Throwable error)
        {
            close();
            throw error;
        }
    }

    @Override
    public int getHandle()
    {
        return mHandle;
    }

    int getWidth()
    {
        return mWidth;
    }

    int getHeight()
    {
        return mHeight;
    }

    void update(final Bitmap bitmap)
    {
        GLUtils30.copyBitmapToGLBuffer(bitmap, mHandle);
    }

    @Override
    public void close()
    {
        // Zero marks a released buffer, so repeated close calls delete only once.
        if (mHandle != 0)
        {
            GLUtils30.deleteBuffer(mHandle);
            mHandle = 0;
        }
    }
}
