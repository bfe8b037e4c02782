/*
 * Builds a GL program object: the constructor creates it, addShader compiles a source and attaches
 * it, and link links it and checks the result. Shaders must be added before link, since linking
 * uses only those attached at that time. Compile and link failures are logged and thrown with GL's
 * info log.
 */
package tv.dratenix.rendering.gl.core.es30;

import android.opengl.GLES30;

import tv.dratenix.rendering.gl.core.GLResource;
import tv.dratenix.support.LoiLog;

final class GLProgram30 implements GLResource
{
    private int mHandle;

    /**
     * 프로그램 객체를 생성한다.
     */
    GLProgram30()
    {
        mHandle = GLES30.glCreateProgram();
        GLUtils30.throwIfZero(mHandle, "glCreateProgram");
    }

    private static void addShader(final int shaderType, final String source, final int program)
    {
        final int shader = GLES30.glCreateShader(shaderType);
        GLUtils30.throwIfZero(shader, "glCreateShader");

        try
        {
            GLES30.glShaderSource(shader, source);
            GLUtils30.throwIfHasError();
            GLES30.glCompileShader(shader);
            GLUtils30.throwIfHasError();

            final int[] params = {0};
            GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, params, 0);
            GLUtils30.throwIfHasError();

            if (params[0] != GLES30.GL_TRUE)
            {
                // The message carries the compiler's info log followed by the full shader source.
                final RuntimeException error = new RuntimeException(GLES30.glGetShaderInfoLog(shader) + ", source: " + source);
                LoiLog.w("GLES30 error occurred.", error);
                throw error;
            }

            GLES30.glAttachShader(program, shader);
            GLUtils30.throwIfHasError();
        }
        finally
        {
            // Runs on success and on failure; an attached shader is only flagged for deletion and
            // stays in use by the program, while an unattached one is freed here.
            GLES30.glDeleteShader(shader);
            GLUtils30.throwIfHasError();
        }
    }

    void link()
    {
        GLES30.glLinkProgram(mHandle);
        GLUtils30.throwIfHasError();

        final int[] params = {0};
        GLES30.glGetProgramiv(mHandle, GLES30.GL_LINK_STATUS, params, 0);
        GLUtils30.throwIfHasError();

        if (params[0] != GLES30.GL_TRUE)
        {
            RuntimeException error = new RuntimeException(GLES30.glGetProgramInfoLog(mHandle));
            LoiLog.w("GLES30 error occurred.", error);
            throw error;
        }
    }

    void addShader(final int shaderType, final String source)
    {
        addShader(shaderType, source, mHandle);
    }

    @Override
    public int getHandle()
    {
        return mHandle;
    }

    @Override
    public void close()
    {
        // Zero marks a deleted program, so a second close does nothing.
        if (mHandle != 0)
        {
            GLES30.glDeleteProgram(mHandle);
            mHandle = 0;
        }
    }
}
