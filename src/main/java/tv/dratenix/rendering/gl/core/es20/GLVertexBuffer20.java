package tv.dratenix.rendering.gl.core.es20;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import tv.dratenix.rendering.gl.core.GLNativeOrderBuffers;
import tv.dratenix.rendering.gl.core.GLResource;

/**
 * Owns one GL array buffer; close() deletes it and zeroes the handle, so a second close does
 * nothing.
 */
final class GLVertexBuffer20 implements GLResource {
    /**
     * Zero means no buffer: none generated yet, or already closed.
     */
    private int mHandle;
    private int mElementsPerVertex;
    private int mVertices;

    GLVertexBuffer20(int elementsPerVert, int size, FloatBuffer buffer) {
        mElementsPerVertex = elementsPerVert;
        // Integer division drops a trailing partial vertex, e.g. size 10 with 3 elements per
        // vertex gives 3 vertices.
        mVertices = size / elementsPerVert;
        // Assigned before the try, so close() in the catch frees it. If genBuffer throws, there is
        // nothing to free.
        mHandle = GLUtils20.genBuffer();

        try {
            // Unbinds in the finally block so a failed upload never leaves this buffer bound to
            // GL_ARRAY_BUFFER for later calls.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mHandle);
            GLUtils20.throwIfHasError();

            try {
                // size counts floats of 4 bytes each, e.g. 12 floats upload 48 bytes.
                GLUtils20.bufferData(
                    GLES20.GL_ARRAY_BUFFER,
                    size * 4,
                    buffer,
                    GLES20.GL_STATIC_DRAW
                );
            } finally {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                GLUtils20.throwIfHasError();
            }
        } catch (Throwable e) {
            // Frees the generated handle before rethrowing, since a half-built object is never
            // returned to a caller who could close it.
            close();
            throw e;
        }
    }

    /**
     * Null data reserves storage for size floats with undefined contents. GL_DYNAMIC_DRAW marks it
     * for repeated updates.
     */
    GLVertexBuffer20(int elementsPerVert, int size) {
        mElementsPerVertex = elementsPerVert;
        mVertices = size / elementsPerVert;
        mHandle = GLUtils20.genBuffer();

        try {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mHandle);
            GLUtils20.throwIfHasError();

            try {
                GLUtils20.bufferData(
                    GLES20.GL_ARRAY_BUFFER,
                    size * 4,
                    null,
                    GLES20.GL_DYNAMIC_DRAW
                );
            } finally {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                GLUtils20.throwIfHasError();
            }
        } catch (Throwable e) {
            close();
            throw e;
        }
    }

    GLVertexBuffer20(int elementsPerVert, float... data) {
        // Data is copied into a native-order buffer because GL reads the bytes in the platform's
        // own order.
        FloatBuffer buffer = GLNativeOrderBuffers.createFloatBuffer(data);
        mElementsPerVertex = elementsPerVert;
        // Every element of data is uploaded, so its length is the size, e.g. 9 floats at 3 per
        // vertex make 3 vertices.
        mVertices = data.length / elementsPerVert;
        mHandle = GLUtils20.genBuffer();

        try {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mHandle);
            GLUtils20.throwIfHasError();

            try {
                GLUtils20.bufferData(
                    GLES20.GL_ARRAY_BUFFER,
                    data.length * 4,
                    buffer,
                    GLES20.GL_STATIC_DRAW
                );
            } finally {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                GLUtils20.throwIfHasError();
            }
        } catch (Throwable e) {
            close();
            throw e;
        }
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    int getElementsPerVertex() {
        return mElementsPerVertex;
    }

    int getVertices() {
        return mVertices;
    }

    @Override
    public void close() {
        // Zeroing the handle keeps a later close from deleting a name GL may since have given to
        // another buffer.
        if (mHandle != 0) {
            GLUtils20.deleteBuffer(mHandle);
            mHandle = 0;
        }
    }
}
