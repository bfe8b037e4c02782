package tv.dratenix.rendering.gl.core.es20;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.util.Arrays;

import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.DebugUtils;

/**
 * Static GLES 2.0 helpers, the counterpart of GLUtils30. The error checks read glGetError, so a
 * pending error from an earlier call is reported by the next check.
 */
final class GLUtils20 {
    /*package*/ static int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    private GLUtils20() {
    }

    /*package*/ static void dumpDeviceInfo(Context context) {
        // Logs device limits only in debuggable builds. It needs a current GL context.
        if (DebugUtils.isDebuggable(context)) {
            // Any of these strings can be null, for instance without a current context, and
            // StringBuilder then appends "null". Only the extension list is split, so only it
            // needs a null check.
            final String GL_VENDOR = GLES20.glGetString(GLES20.GL_VENDOR);
            final String GL_RENDERER = GLES20.glGetString(GLES20.GL_RENDERER);
            final String GL_VERSION = GLES20.glGetString(GLES20.GL_VERSION);
            final String GL_EXTENSIONS = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            final int GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS = getInteger(GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
            final int GL_MAX_CUBE_MAP_TEXTURE_SIZE = getInteger(GLES20.GL_MAX_CUBE_MAP_TEXTURE_SIZE);
            final int GL_MAX_FRAGMENT_UNIFORM_VECTORS = getInteger(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS);
            final int GL_MAX_RENDERBUFFER_SIZE = getInteger(GLES20.GL_MAX_RENDERBUFFER_SIZE);
            final int GL_MAX_TEXTURE_IMAGE_UNITS = getInteger(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS);
            final int GL_MAX_TEXTURE_SIZE = getInteger(GLES20.GL_MAX_TEXTURE_SIZE);
            final int GL_MAX_VARYING_VECTORS = getInteger(GLES20.GL_MAX_VARYING_VECTORS);
            final int GL_MAX_VERTEX_ATTRIBS = getInteger(GLES20.GL_MAX_VERTEX_ATTRIBS);
            final int GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS = getInteger(GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS);
            final int GL_MAX_VERTEX_UNIFORM_VECTORS = getInteger(GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS);
            // This query returns two values, the width and height limits, so it cannot use
            // getInteger, which reads one.
            int[] GL_MAX_VIEWPORT_DIMS = new int[2];
            GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, GL_MAX_VIEWPORT_DIMS, 0);

            LoiLog.i(new StringBuilder()
                    .append("GL_VENDOR").append(", ").append(GL_VENDOR)
                    .append("\nGL_RENDERER").append(", ").append(GL_RENDERER)
                    .append("\nGL_VERSION").append(", ").append(GL_VERSION)
                    .append("\nGL_EXTENSIONS").append(", ").append(GL_EXTENSIONS == null ? "" : Arrays.toString(GL_EXTENSIONS.split(" ")))
                    .append("\nGL_MAX_COMBINED_TEXTURE_IMAGE_UNITS").append(", ").append(GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)
                    .append("\nGL_MAX_CUBE_MAP_TEXTURE_SIZE").append(", ").append(GL_MAX_CUBE_MAP_TEXTURE_SIZE)
                    .append("\nGL_MAX_FRAGMENT_UNIFORM_VECTORS").append(", ").append(GL_MAX_FRAGMENT_UNIFORM_VECTORS)
                    .append("\nGL_MAX_RENDERBUFFER_SIZE").append(", ").append(GL_MAX_RENDERBUFFER_SIZE)
                    .append("\nGL_MAX_TEXTURE_IMAGE_UNITS").append(", ").append(GL_MAX_TEXTURE_IMAGE_UNITS)
                    .append("\nGL_MAX_TEXTURE_SIZE").append(", ").append(GL_MAX_TEXTURE_SIZE)
                    .append("\nGL_MAX_VARYING_VECTORS").append(", ").append(GL_MAX_VARYING_VECTORS)
                    .append("\nGL_MAX_VERTEX_ATTRIBS").append(", ").append(GL_MAX_VERTEX_ATTRIBS)
                    .append("\nGL_MAX_VERTEX_TEXTURE_IMAGE_UNITS").append(", ").append(GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS)
                    .append("\nGL_MAX_VERTEX_UNIFORM_VECTORS").append(", ").append(GL_MAX_VERTEX_UNIFORM_VECTORS)
                    .append("\nGL_MAX_VIEWPORT_DIMS").append(", ").append(Arrays.toString(GL_MAX_VIEWPORT_DIMS))
                    .toString()
            );

            // A query the driver does not support leaves an error flag, which the next
            // throwIfHasError would report as its own. One call clears only one flag.
            GLES20.glGetError();  // clear error
        }
    }

    /*package*/ static void throwIfHasError() {
        // Reading the flag also clears it, so each error is reported once.
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            RuntimeException e = new RuntimeException("GLES20 error: " + error);
            LoiLog.w("GLES20 error occurred.", e);
            throw e;
        }
    }

    /*package*/ static void throwIfZero(int value, String functionName) {
        // Zero is never a name that glGen* hands out, so it marks failure.
        if (value == 0) {
            // The message carries the current GL error, which reading also clears.
            RuntimeException e = new RuntimeException(functionName + " failed(" + GLES20.glGetError() + ").");
            LoiLog.w("GLES20 error occurred.", e);
            throw e;
        }
    }

    /**
     * Throws unless glError is GL_NO_ERROR. GL_OUT_OF_MEMORY has already been retried once by the
     * caller after a collection.
     */
    private static void throwIfFailed(int glError) {
        // The error arrives already read, since a second glGetError would return GL_NO_ERROR for
        // the same failure.
        if (glError != GLES20.GL_NO_ERROR) {
            RuntimeException e = new RuntimeException("GLES20 error: " + glError);
            LoiLog.w("GLES20 error occurred.", e);
            throw e;
        }
    }

    /*package*/ static int genBuffer() {
        int[] buffer = new int[1];
        GLES20.glGenBuffers(1, buffer, 0);
        throwIfZero(buffer[0], "glGenBuffers");
        return buffer[0];
    }

    /*package*/ static void deleteBuffer(int buffer) {
        // GL ignores zero and names that are not buffers, so deleting a closed handle does
        // nothing.
        GLES20.glDeleteBuffers(1, new int[] {buffer}, 0);
    }

    /*package*/ static void bufferData(int target, int size, Buffer data, int usage) {
        GLES20.glBufferData(target, size, data, usage);

        int glError = GLES20.glGetError();
        // Only GL_OUT_OF_MEMORY is retried, and only once, since the collection may let
        // unreachable objects give memory back first. Any other error, or a second failure,
        // reaches throwIfFailed.
        if (glError == GLES20.GL_OUT_OF_MEMORY) {
            LoiLog.w("glBufferData failed(GL_OUT_OF_MEMORY). Retry.");
            System.gc();
            GLES20.glBufferData(target, size, data, usage);
            glError = GLES20.glGetError();
        }
        throwIfFailed(glError);
    }

    /*package*/ static int genTexture() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        throwIfZero(texture[0], "glGenTextures");
        return texture[0];
    }

    /*package*/ static void deleteTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[] {texture}, 0);
    }

    /*package*/ static void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels) {
        // Same single retry after a collection as in bufferData.
        GLES20.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);

        int glError = GLES20.glGetError();
        if (glError == GLES20.GL_OUT_OF_MEMORY) {
            LoiLog.w("glTexImage2D failed(GL_OUT_OF_MEMORY). Retry.");
            System.gc();
            GLES20.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
            glError = GLES20.glGetError();
        }
        throwIfFailed(glError);
    }

    /*package*/ static int genRenderBuffer() {
        int[] renderBuffer = new int[1];
        GLES20.glGenRenderbuffers(1, renderBuffer, 0);
        throwIfZero(renderBuffer[0], "glGenRenderbuffers");
        return renderBuffer[0];
    }

    /*package*/ static void deleteRenderBuffer(int renderBuffer) {
        GLES20.glDeleteRenderbuffers(1, new int[] {renderBuffer}, 0);
    }

    /*package*/ static void renderbufferStorage(int target, int internalFormat, int width, int height) {
        // Same single retry after a collection as in bufferData.
        GLES20.glRenderbufferStorage(target, internalFormat, width, height);

        int glError = GLES20.glGetError();
        if (glError == GLES20.GL_OUT_OF_MEMORY) {
            LoiLog.w("glRenderbufferStorage failed(GL_OUT_OF_MEMORY). Retry.");
            System.gc();
            GLES20.glRenderbufferStorage(target, internalFormat, width, height);
            glError = GLES20.glGetError();
        }
        throwIfFailed(glError);
    }

    /*package*/ static int genFramebuffer() {
        int[] framebuffer = new int[1];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        throwIfZero(framebuffer[0], "glGenFramebuffers");
        return framebuffer[0];
    }

    /*package*/ static void deleteFrameBuffer(int frameBuffer) {
        GLES20.glDeleteFramebuffers(1, new int[] {frameBuffer}, 0);
    }

    /*package*/ static int getInteger(int pname) {
        // Reads the first value only. Pnames with several values need their own array.
        int[] params = new int[1];
        GLES20.glGetIntegerv(pname, params, 0);
        return params[0];
    }
}
