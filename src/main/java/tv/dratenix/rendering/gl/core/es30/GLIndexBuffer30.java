/*
 * Uploads 16-bit vertex indices into a GL element array buffer and owns its handle. Each
 * constructor generates a buffer, binds it, fills or reserves index count * 2 bytes, then unbinds,
 * so GL_ELEMENT_ARRAY_BUFFER is left at 0 whether the upload succeeds or throws. If any step
 * throws, close deletes the handle before the error is rethrown.
 */
package tv.dratenix.rendering.gl.core.es30;

import android.opengl.GLES30;

import java.nio.ShortBuffer;

import tv.dratenix.rendering.gl.core.GLNativeOrderBuffers;
import tv.dratenix.rendering.gl.core.GLResource;

final class GLIndexBuffer30 implements GLResource
{
    private int mHandle;
    /**
     * Index count given at construction; it is not checked against the buffer's contents.
     */
    private int mIndices;

    /**
     * Takes count entries, through GLNativeOrderBuffers, from the array and index; for count 6 the
     * store is 6 * Short.BYTES = 12 bytes, uploaded once as static data.
     */
    GLIndexBuffer30(int index, int count, short ...indices)
    {
        final ShortBuffer buffer = GLNativeOrderBuffers.createShortBuffer(index, count, indices);
        mIndices = count;
        mHandle = GLUtils30.genBuffer();
        try
        {
            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, mHandle);
            GLUtils30.throwIfHasError();
            try
            {
                GLUtils30.bufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, count * Short.BYTES, buffer, GLES30.GL_STATIC_DRAW);
            }
            finally
            {
                GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
                GLUtils30.throwIfHasError();
            }
        }
        catch (final Throwable error)
        {
            close();
            throw error;
        }
    }

    GLIndexBuffer30(int indices, ShortBuffer buffer)
    {
        mIndices = indices;
        mHandle = GLUtils30.genBuffer();
        try
        {
            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, mHandle);
            GLUtils30.throwIfHasError();
            try
            {
                GLUtils30.bufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indices * Short.BYTES, buffer, GLES30.GL_STATIC_DRAW);
            }
            finally
            {
                GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
                GLUtils30.throwIfHasError();
            }
        }
        catch (Throwable error)
        {
            close();
            throw error;
        }
    }

    /**
     * Reserves room for the given number of indices with no data, as dynamic draw, leaving the
     * contents undefined until written.
     */
    GLIndexBuffer30(int indices)
    {
        mIndices = indices;
        mHandle = GLUtils30.genBuffer();
        try
        {
            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, mHandle);
            GLUtils30.throwIfHasError();
            try
            {
                GLUtils30.bufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indices * Short.BYTES, null, GLES30.GL_DYNAMIC_DRAW);
            }
            finally
            {
                GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
                GLUtils30.throwIfHasError();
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
        return mIndices;
    }

    @Override
    public void close()
    {
        // Zero marks a deleted or never-created buffer, so repeated close calls, including the one
        // from a failed constructor, delete only once.
        if (mHandle != 0)
        {
            GLUtils30.deleteBuffer(mHandle);
            mHandle = 0;
        }
    }
}
