package tv.dratenix.rendering.gl.core.es20;

import android.opengl.GLES20;

import tv.dratenix.rendering.gl.core.GLResource;
import tv.dratenix.support.LoiLog;

/**
 * Owns one GL program: addShader for each stage, then link(). Nothing is deleted on failure until
 * close() is called.
 */
final class GLProgram20 implements GLResource
{
    private int mHandle;

    /**
     * Creates the program object.
     */
    GLProgram20()
    {
        mHandle = GLES20.glCreateProgram();
        // glCreateProgram returns 0 when it fails, so that value becomes an exception here.
        GLUtils20.throwIfZero(mHandle, "glCreateProgram");
    }

    /**
     * The shader is deleted in finally even on success; once attached, GL keeps it alive until the
     * program is deleted.
     */
    private static void addShader(final int shaderType, final String source, final int program)
    {
        final int shader = GLES20.glCreateShader(shaderType);
        // A zero shader name means creation failed. Throwing before the try leaves no shader to
        // delete.
        GLUtils20.throwIfZero(shader, "glCreateShader");

        try
        {
            GLES20.glShaderSource(shader, source);
            GLUtils20.throwIfHasError();
            GLES20.glCompileShader(shader);
            GLUtils20.throwIfHasError();

            // glGetShaderiv writes the status into index 0.
            final int[] params = {0};
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, params, 0);
            GLUtils20.throwIfHasError();

            // Compile errors are raised with the info log and the source so the failing shader can
            // be identified.
            if (params[0] != GLES20.GL_TRUE)
            {
                final RuntimeException error = new RuntimeException(GLES20.glGetShaderInfoLog(shader) + ", source: " + source);
                LoiLog.w("GLES20 error occurred.", error);
                throw error;
            }

            GLES20.glAttachShader(program, shader);
            GLUtils20.throwIfHasError();
        }
        finally
        {
            // Also runs when compiling fails, and then deletes the shader at once because it was
            // never attached.
            GLES20.glDeleteShader(shader);
            GLUtils20.throwIfHasError();
        }
    }

    /**
     * Call after every addShader(); a failed link throws with the program info log.
     */
    void link()
    {
        // A failed link leaves the program handle alive; the caller still has to close() it.
        GLES20.glLinkProgram(mHandle);
        GLUtils20.throwIfHasError();

        final int[] params = {0};
        GLES20.glGetProgramiv(mHandle, GLES20.GL_LINK_STATUS, params, 0);
        GLUtils20.throwIfHasError();

        if (params[0] != GLES20.GL_TRUE)
        {
            RuntimeException error = new RuntimeException(GLES20.glGetProgramInfoLog(mHandle));
            LoiLog.w("GLES20 error occurred.", error);
            throw error;
        }
    }

    void addShader(final int shaderType, final String source)
    {
        // Must come before link(), since shaders attached afterwards take effect only at the next
        // link.
        addShader(shaderType, source, mHandle);
    }

    @Override
    public int getHandle()
    {
        return mHandle;
    }

    /**
     * glDeleteProgram runs only for a non-zero handle, and the handle is zeroed so close() can be
     * repeated.
     */
    @Override
    public void close()
    {
        if (mHandle != 0)
        {
            GLES20.glDeleteProgram(mHandle);
            mHandle = 0;
        }
    }
}
