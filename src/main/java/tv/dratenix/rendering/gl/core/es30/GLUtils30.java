/*
 * Package-level GLES30 helpers for the texture and buffer classes: creating and deleting GL names,
 * allocating storage with one retry on out-of-memory, and turning GL error flags into
 * RuntimeExceptions that are also logged. It also dumps device limits when the app is debuggable.
 * Every method here calls GL directly, so each needs a current GLES 3.0 context on the calling
 * thread. Loading the class runs NativeContext.prepare once, before any of its methods, including
 * the two native ones, can be called.
 */
package tv.dratenix.rendering.gl.core.es30;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.util.Arrays;

import tv.dratenix.rendering.NativeContext;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.DebugUtils;

/**
 * Holds static methods only; the private constructor prevents instances.
 */
final class GLUtils30 {
    static {
        // Runs once, when the class is first initialised, before any helper below executes.
        NativeContext.prepare();
    }

    /*package*/ static int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    private GLUtils30() {
    }

    /*package*/ static void dumpDeviceInfo(Context context) {
        // The whole query-and-log pass is skipped in builds that are not debuggable.
        if (DebugUtils.isDebuggable(context)) {
            final String GL_VENDOR = GLES30.glGetString(GLES30.GL_VENDOR);
            final String GL_RENDERER = GLES30.glGetString(GLES30.GL_RENDERER);
            final String GL_VERSION = GLES30.glGetString(GLES30.GL_VERSION);
            // This can be null; the log line below prints an empty value in that case.
            final String GL_EXTENSIONS = GLES30.glGetString(GLES30.GL_EXTENSIONS);
            // Each limit goes through getInteger, so a limit the driver rejects shows up as 0 in
            // the log.
            final int GL_MAX_3D_TEXTURE_SIZE = getInteger(GLES30.GL_MAX_3D_TEXTURE_SIZE);
            final int GL_MAX_ARRAY_TEXTURE_LAYERS = getInteger(GLES30.GL_MAX_ARRAY_TEXTURE_LAYERS);
            final int GL_MAX_COLOR_ATTACHMENTS = getInteger(GLES30.GL_MAX_COLOR_ATTACHMENTS);
            final int GL_MAX_COMBINED_FRAGMENT_UNIFORM_COMPONENTS = getInteger(GLES30.GL_MAX_COMBINED_FRAGMENT_UNIFORM_COMPONENTS);
            final int GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS = getInteger(GLES30.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
            final int GL_MAX_COMBINED_UNIFORM_BLOCKS = getInteger(GLES30.GL_MAX_COMBINED_UNIFORM_BLOCKS);
            final int GL_MAX_COMBINED_VERTEX_UNIFORM_COMPONENTS = getInteger(GLES30.GL_MAX_COMBINED_VERTEX_UNIFORM_COMPONENTS);
            final int GL_MAX_CUBE_MAP_TEXTURE_SIZE = getInteger(GLES30.GL_MAX_CUBE_MAP_TEXTURE_SIZE);
            final int GL_MAX_DRAW_BUFFERS = getInteger(GLES30.GL_MAX_DRAW_BUFFERS);
            final int GL_MAX_ELEMENT_INDEX = getInteger(GLES30.GL_MAX_ELEMENT_INDEX);
            final int GL_MAX_ELEMENTS_INDICES = getInteger(GLES30.GL_MAX_ELEMENTS_INDICES);
            final int GL_MAX_ELEMENTS_VERTICES = getInteger(GLES30.GL_MAX_ELEMENTS_VERTICES);
            final int GL_MAX_FRAGMENT_INPUT_COMPONENTS = getInteger(GLES30.GL_MAX_FRAGMENT_INPUT_COMPONENTS);
            final int GL_MAX_FRAGMENT_UNIFORM_BLOCKS = getInteger(GLES30.GL_MAX_FRAGMENT_UNIFORM_BLOCKS);
            final int GL_MAX_FRAGMENT_UNIFORM_COMPONENTS = getInteger(GLES30.GL_MAX_FRAGMENT_UNIFORM_COMPONENTS);
            final int GL_MAX_FRAGMENT_UNIFORM_VECTORS = getInteger(GLES30.GL_MAX_FRAGMENT_UNIFORM_VECTORS);
            final int GL_MAX_PROGRAM_TEXEL_OFFSET = getInteger(GLES30.GL_MAX_PROGRAM_TEXEL_OFFSET);
            final int GL_MAX_RENDERBUFFER_SIZE = getInteger(GLES30.GL_MAX_RENDERBUFFER_SIZE);
            final int GL_MAX_SAMPLES = getInteger(GLES30.GL_MAX_SAMPLES);
            final int GL_MAX_SERVER_WAIT_TIMEOUT = getInteger(GLES30.GL_MAX_SERVER_WAIT_TIMEOUT);
            final int GL_MAX_TEXTURE_IMAGE_UNITS = getInteger(GLES30.GL_MAX_TEXTURE_IMAGE_UNITS);
            final int GL_MAX_TEXTURE_LOD_BIAS = getInteger(GLES30.GL_MAX_TEXTURE_LOD_BIAS);
            final int GL_MAX_TEXTURE_SIZE = getInteger(GLES30.GL_MAX_TEXTURE_SIZE);
            final int GL_MAX_TRANSFORM_FEEDBACK_INTERLEAVED_COMPONENTS = getInteger(GLES30.GL_MAX_TRANSFORM_FEEDBACK_INTERLEAVED_COMPONENTS);
            final int GL_MAX_TRANSFORM_FEEDBACK_SEPARATE_ATTRIBS = getInteger(GLES30.GL_MAX_TRANSFORM_FEEDBACK_SEPARATE_ATTRIBS);
            final int GL_MAX_TRANSFORM_FEEDBACK_SEPARATE_COMPONENTS = getInteger(GLES30.GL_MAX_TRANSFORM_FEEDBACK_SEPARATE_COMPONENTS);
            final int GL_MAX_UNIFORM_BLOCK_SIZE = getInteger(GLES30.GL_MAX_UNIFORM_BLOCK_SIZE);
            final int GL_MAX_UNIFORM_BUFFER_BINDINGS = getInteger(GLES30.GL_MAX_UNIFORM_BUFFER_BINDINGS);
            final int GL_MAX_VARYING_COMPONENTS = getInteger(GLES30.GL_MAX_VARYING_COMPONENTS);
            final int GL_MAX_VARYING_VECTORS = getInteger(GLES30.GL_MAX_VARYING_VECTORS);
            final int GL_MAX_VERTEX_ATTRIBS = getInteger(GLES30.GL_MAX_VERTEX_ATTRIBS);
            final int GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS = getInteger(GLES30.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS);
            final int GL_MAX_VERTEX_OUTPUT_COMPONENTS = getInteger(GLES30.GL_MAX_VERTEX_OUTPUT_COMPONENTS);
            final int GL_MAX_VERTEX_UNIFORM_BLOCKS = getInteger(GLES30.GL_MAX_VERTEX_UNIFORM_BLOCKS);
            final int GL_MAX_VERTEX_UNIFORM_COMPONENTS = getInteger(GLES30.GL_MAX_VERTEX_UNIFORM_COMPONENTS);
            final int GL_MAX_VERTEX_UNIFORM_VECTORS = getInteger(GLES30.GL_MAX_VERTEX_UNIFORM_VECTORS);
            // Read directly into a two-element array because this limit has two values, width then
            // height.
            int[] GL_MAX_VIEWPORT_DIMS = new int[2];
            GLES30.glGetIntegerv(GLES30.GL_MAX_VIEWPORT_DIMS, GL_MAX_VIEWPORT_DIMS, 0);

            final StringBuilder sb = new StringBuilder();
            LoiLog.i(
                    sb.append("GL_VENDOR").append(", ").append(GL_VENDOR)
                            .append("\nGL_RENDERER").append(", ").append(GL_RENDERER)
                            .append("\nGL_VERSION").append(", ").append(GL_VERSION)
                            .append("\nGL_EXTENSIONS").append(", ").append(GL_EXTENSIONS == null ? "" : Arrays.toString(GL_EXTENSIONS.split(" ")))
                            .append("\nGL_MAX_3D_TEXTURE_SIZE").append(", ").append(GL_MAX_3D_TEXTURE_SIZE)
                            .append("\nGL_MAX_ARRAY_TEXTURE_LAYERS").append(", ").append(GL_MAX_ARRAY_TEXTURE_LAYERS)
                            .append("\nGL_MAX_COLOR_ATTACHMENTS").append(", ").append(GL_MAX_COLOR_ATTACHMENTS)
                            .append("\nGL_MAX_COMBINED_FRAGMENT_UNIFORM_COMPONENTS").append(", ").append(GL_MAX_COMBINED_FRAGMENT_UNIFORM_COMPONENTS)
                            .append("\nGL_MAX_COMBINED_TEXTURE_IMAGE_UNITS").append(", ").append(GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)
                            .append("\nGL_MAX_COMBINED_UNIFORM_BLOCKS").append(", ").append(GL_MAX_COMBINED_UNIFORM_BLOCKS)
                            .append("\nGL_MAX_COMBINED_VERTEX_UNIFORM_COMPONENTS").append(", ").append(GL_MAX_COMBINED_VERTEX_UNIFORM_COMPONENTS)
                            .append("\nGL_MAX_CUBE_MAP_TEXTURE_SIZE").append(", ").append(GL_MAX_CUBE_MAP_TEXTURE_SIZE)
                            .append("\nGL_MAX_DRAW_BUFFERS").append(", ").append(GL_MAX_DRAW_BUFFERS)
                            .append("\nGL_MAX_ELEMENT_INDEX").append(", ").append(GL_MAX_ELEMENT_INDEX)
                            .append("\nGL_MAX_ELEMENTS_INDICES").append(", ").append(GL_MAX_ELEMENTS_INDICES)
                            .append("\nGL_MAX_ELEMENTS_VERTICES").append(", ").append(GL_MAX_ELEMENTS_VERTICES)
                            .append("\nGL_MAX_FRAGMENT_INPUT_COMPONENTS").append(", ").append(GL_MAX_FRAGMENT_INPUT_COMPONENTS)
                            .append("\nGL_MAX_FRAGMENT_UNIFORM_BLOCKS").append(", ").append(GL_MAX_FRAGMENT_UNIFORM_BLOCKS)
                            .append("\nGL_MAX_FRAGMENT_UNIFORM_COMPONENTS").append(", ").append(GL_MAX_FRAGMENT_UNIFORM_COMPONENTS)
                            .append("\nGL_MAX_FRAGMENT_UNIFORM_VECTORS").append(", ").append(GL_MAX_FRAGMENT_UNIFORM_VECTORS)
                            .append("\nGL_MAX_PROGRAM_TEXEL_OFFSET").append(", ").append(GL_MAX_PROGRAM_TEXEL_OFFSET)
                            .append("\nGL_MAX_RENDERBUFFER_SIZE").append(", ").append(GL_MAX_RENDERBUFFER_SIZE)
                            .append("\nGL_MAX_SAMPLES").append(", ").append(GL_MAX_SAMPLES)
                            .append("\nGL_MAX_SERVER_WAIT_TIMEOUT").append(", ").append(GL_MAX_SERVER_WAIT_TIMEOUT)
                            .append("\nGL_MAX_TEXTURE_IMAGE_UNITS").append(", ").append(GL_MAX_TEXTURE_IMAGE_UNITS)
                            .append("\nGL_MAX_TEXTURE_LOD_BIAS").append(", ").append(GL_MAX_TEXTURE_LOD_BIAS)
                            .append("\nGL_MAX_TEXTURE_SIZE").append(", ").append(GL_MAX_TEXTURE_SIZE)
                            .append("\nGL_MAX_TRANSFORM_FEEDBACK_INTERLEAVED_COMPONENTS").append(", ").append(GL_MAX_TRANSFORM_FEEDBACK_INTERLEAVED_COMPONENTS)
                            .append("\nGL_MAX_TRANSFORM_FEEDBACK_SEPARATE_ATTRIBS").append(", ").append(GL_MAX_TRANSFORM_FEEDBACK_SEPARATE_ATTRIBS)
                            .append("\nGL_MAX_TRANSFORM_FEEDBACK_SEPARATE_COMPONENTS").append(", ").append(GL_MAX_TRANSFORM_FEEDBACK_SEPARATE_COMPONENTS)
                            .append("\nGL_MAX_UNIFORM_BLOCK_SIZE").append(", ").append(GL_MAX_UNIFORM_BLOCK_SIZE)
                            .append("\nGL_MAX_UNIFORM_BUFFER_BINDINGS").append(", ").append(GL_MAX_UNIFORM_BUFFER_BINDINGS)
                            .append("\nGL_MAX_VARYING_COMPONENTS").append(", ").append(GL_MAX_VARYING_COMPONENTS)
                            .append("\nGL_MAX_VARYING_VECTORS").append(", ").append(GL_MAX_VARYING_VECTORS)
                            .append("\nGL_MAX_VERTEX_ATTRIBS").append(", ").append(GL_MAX_VERTEX_ATTRIBS)
                            .append("\nGL_MAX_VERTEX_TEXTURE_IMAGE_UNITS").append(", ").append(GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS)
                            .append("\nGL_MAX_VERTEX_OUTPUT_COMPONENTS").append(", ").append(GL_MAX_VERTEX_OUTPUT_COMPONENTS)
                            .append("\nGL_MAX_VERTEX_UNIFORM_BLOCKS").append(", ").append(GL_MAX_VERTEX_UNIFORM_BLOCKS)
                            .append("\nGL_MAX_VERTEX_UNIFORM_COMPONENTS").append(", ").append(GL_MAX_VERTEX_UNIFORM_COMPONENTS)
                            .append("\nGL_MAX_VERTEX_UNIFORM_VECTORS").append(", ").append(GL_MAX_VERTEX_UNIFORM_VECTORS)
                            .append("\nGL_MAX_VIEWPORT_DIMS").append(", ").append(Arrays.toString(GL_MAX_VIEWPORT_DIMS))
                            .toString()
            );

            // Reads and drops an error left by any rejected query above, so a later
            // throwIfHasError does not blame an unrelated call for it.
            GLES30.glGetError();  // clear error
        }
    }

    /*package*/ static void throwIfHasError() {
        // glGetError returns one recorded flag per call, and any others remain for the next check.
        // The message therefore carries only the first code read.
        final int error = GLES30.glGetError();
        if (error != GLES30.GL_NO_ERROR) {
            // The exception is logged together with its stack trace before it is thrown, so the
            // failure is recorded even if a caller swallows it.
            RuntimeException e = new RuntimeException("GLES30 error: " + error);
            LoiLog.w("GLES30 error occurred.", e);
            throw e;
        }
    }

    /*package*/ static void throwIfZero(int value, String functionName) {
        // GL never hands out 0 as a generated name, so 0 means the call failed. The error code
        // read at that moment goes into the message, for example "glGenTextures failed(1285)." for
        // out-of-memory.
        if (value == 0) {
            RuntimeException e = new RuntimeException(functionName + " failed(" + GLES30.glGetError() + ").");
            LoiLog.w("GLES30 error occurred.", e);
            throw e;
        }
    }

    /*package*/ static int genBuffer() {
        // A single-element array serves as the output parameter of the gen call. The same pattern
        // appears for textures, renderbuffers and framebuffers below.
        int[] buffer = new int[1];
        GLES30.glGenBuffers(1, buffer, 0);
        throwIfZero(buffer[0], "glGenBuffers");
        return buffer[0];
    }

    /*package*/ static void deleteBuffer(int buffer) {
        // GL silently ignores 0 and names that do not exist, so none of the delete helpers checks
        // the name first.
        GLES30.glDeleteBuffers(1, new int[] {buffer}, 0);
    }

    /*package*/ static void bufferData(int target, int size, Buffer data, int usage) {
        // The error is read right after the call. GL_OUT_OF_MEMORY triggers System.gc() and one
        // more identical call. Any error still present after that retry, or any other error from
        // the first call, is logged and thrown. System.gc is only a request, so the retry can fail
        // in the same way.
        GLES30.glBufferData(target, size, data, usage);

        int glError = GLES30.glGetError();
        if (glError == GLES30.GL_OUT_OF_MEMORY) {
            LoiLog.w("glBufferData failed(GL_OUT_OF_MEMORY). Retry.");
            System.gc();
            GLES30.glBufferData(target, size, data, usage);
            glError = GLES30.glGetError();
        }
        if (glError != GLES30.GL_NO_ERROR) {
            RuntimeException e = new RuntimeException("GLES30 error: " + glError);
            LoiLog.w("GLES30 error occurred.", e);
            throw e;
        }
    }

    /*package*/ static int genTexture() {
        int[] texture = new int[1];
        // Fails through throwIfZero rather than throwIfHasError, so the check rests on the
        // returned name and not only on the error flag.
        GLES30.glGenTextures(1, texture, 0);
        throwIfZero(texture[0], "glGenTextures");
        return texture[0];
    }

    /*package*/ static void deleteTexture(int texture) {
        GLES30.glDeleteTextures(1, new int[] {texture}, 0);
    }

    /*package*/ static void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels) {
        // Same single-retry pattern as bufferData. With a null pixels argument only storage is
        // reserved, which is how GLTexture30 allocates its texture.
        GLES30.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);

        int glError = GLES30.glGetError();
        if (glError == GLES30.GL_OUT_OF_MEMORY) {
            LoiLog.w("glTexImage2D failed(GL_OUT_OF_MEMORY). Retry.");
            System.gc();
            GLES30.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
            glError = GLES30.glGetError();
        }
        if (glError != GLES30.GL_NO_ERROR) {
            RuntimeException e = new RuntimeException("GLES30 error: " + glError);
            LoiLog.w("GLES30 error occurred.", e);
            throw e;
        }
    }

    /*package*/ static int genRenderBuffer() {
        int[] renderBuffer = new int[1];
        GLES30.glGenRenderbuffers(1, renderBuffer, 0);
        throwIfZero(renderBuffer[0], "glGenRenderbuffers");
        return renderBuffer[0];
    }

    /*package*/ static void deleteRenderBuffer(int renderBuffer) {
        GLES30.glDeleteRenderbuffers(1, new int[] {renderBuffer}, 0);
    }

    /*package*/ static void renderbufferStorage(int target, int internalFormat, int width, int height) {
        // Same out-of-memory retry as bufferData, applied to single-sample renderbuffer storage.
        GLES30.glRenderbufferStorage(target, internalFormat, width, height);

        int glError = GLES30.glGetError();
        if (glError == GLES30.GL_OUT_OF_MEMORY) {
            LoiLog.w("glRenderbufferStorage failed(GL_OUT_OF_MEMORY). Retry.");
            System.gc();
            GLES30.glRenderbufferStorage(target, internalFormat, width, height);
            glError = GLES30.glGetError();
        }
        if (glError != GLES30.GL_NO_ERROR) {
            RuntimeException e = new RuntimeException("GLES30 error: " + glError);
            LoiLog.w("GLES30 error occurred.", e);
            throw e;
        }
    }

    /*package*/ static void renderbufferStorageMultisample(int target, int samples, int internalFormat, int width, int height) {
        // Multisample variant with the same single retry. The samples value is passed to GL
        // unchanged, so GL checks it against its own limit.
        GLES30.glRenderbufferStorageMultisample(target, samples, internalFormat, width, height);

        int glError = GLES30.glGetError();
        if (glError == GLES30.GL_OUT_OF_MEMORY) {
            LoiLog.w("glRenderbufferStorageMultisample failed(GL_OUT_OF_MEMORY). Retry.");
            System.gc();
            GLES30.glRenderbufferStorageMultisample(target, samples, internalFormat, width, height);
            glError = GLES30.glGetError();
        }
        if (glError != GLES30.GL_NO_ERROR) {
            RuntimeException e = new RuntimeException("GLES30 error: " + glError);
            LoiLog.w("GLES30 error occurred.", e);
            throw e;
        }
    }

    /*package*/ static int genFramebuffer() {
        int[] framebuffer = new int[1];
        // As with buffers and textures, a zero name means failure and throws.
        GLES30.glGenFramebuffers(1, framebuffer, 0);
        throwIfZero(framebuffer[0], "glGenFramebuffers");
        return framebuffer[0];
    }

    /*package*/ static void deleteFrameBuffer(int frameBuffer) {
        GLES30.glDeleteFramebuffers(1, new int[] {frameBuffer}, 0);
    }

    /*package*/ static int getInteger(int pname) {
        int[] params = new int[1];
        // On error GL leaves params unchanged. An unsupported pname therefore returns 0 and leaves
        // an error flag set for the next check.
        GLES30.glGetIntegerv(pname, params, 0);
        return params[0];
    }

    /*package*/ native static void copyBitmapToGLBuffer(Bitmap bitmap, int glBufferHandle);

    /*package*/ native static boolean gl3stubInit();
}
