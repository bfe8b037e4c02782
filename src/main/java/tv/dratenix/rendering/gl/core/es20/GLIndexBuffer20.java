package tv.dratenix.rendering.gl.core.es20;

import android.opengl.GLES20;

import java.nio.ShortBuffer;

import tv.dratenix.rendering.gl.core.GLNativeOrderBuffers;
import tv.dratenix.rendering.gl.core.GLResource;

/**
 * Owns one GL element array buffer of 16-bit indices; close() deletes it and may be called more
 * than once.
 */
final class GLIndexBuffer20 implements GLResource
{
    private int mHandle;
    /**
     * A count of 16-bit indices, not bytes.
     */
    private int mIndices;

    GLIndexBuffer20(int index, int count, short ...indices)
    {
        // Built before the GL buffer exists, so a failure here leaves nothing to release.
        final ShortBuffer buffer = GLNativeOrderBuffers.createShortBuffer(index, count, indices);
        // The count is recorded before the GL buffer exists and is kept even if construction
        // fails.
        mIndices = count;
        mHandle = GLUtils20.genBuffer();
        try
        {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mHandle);
            GLUtils20.throwIfHasError();
            try
            {
                // Size is in bytes: 6 indices take 6 * 2 = 12 bytes.
                GLUtils20.bufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, count * Short.BYTES, buffer, GLES20.GL_STATIC_DRAW);
            }
            finally
            {
                // Unbinding in finally keeps the buffer from staying bound after a failed upload.
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
                GLUtils20.throwIfHasError();
            }
        }
        catch (final Throwable error)
        {
            // Deletes the generated handle so a failed constructor leaves no GL object behind.
            close();
            throw error;
        }
    }

    /**
     * The buffer must hold at least indices shorts, since indices * 2 bytes are read from it.
     */
    GLIndexBuffer20(int indices, ShortBuffer buffer)
    {
        mIndices = indices;
        mHandle = GLUtils20.genBuffer();
        try
        {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mHandle);
            GLUtils20.throwIfHasError();
            try
            {
                // The byte size is indices * 2, so counts above Integer.MAX_VALUE / 2 overflow the
                // int.
                GLUtils20.bufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices * Short.BYTES, buffer, GLES20.GL_STATIC_DRAW);
            }
            finally
            {
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
                GLUtils20.throwIfHasError();
            }
        }
        catch (Throwable error)
        {
            close();
            throw error;
        }
    }

    /**
     * Reserves storage for indices shorts with no data, marked dynamic so contents are filled in
     * later.
     */
    GLIndexBuffer20(int indices)
    {
        mIndices = indices;
        mHandle = GLUtils20.genBuffer();
        try
        {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mHandle);
            GLUtils20.throwIfHasError();
            try
            {
                // Null data allocates storage with undefined contents; it has to be written before
                // any draw reads it.
                GLUtils20.bufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices * Short.BYTES, null, GLES20.GL_DYNAMIC_DRAW);
            }
            finally
            {
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
                GLUtils20.throwIfHasError();
            }
        }
        catch (Throwable error)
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

    int getIndices()
    {
        // Still returns the constructed count after close().
        return mIndices;
    }

    @Override
    public void close()
    {
        // A zero handle means nothing to delete, which covers a repeated close().
        if (mHandle != 0)
        {
            GLUtils20.deleteBuffer(mHandle);
            mHandle = 0;
        }
    }
}
