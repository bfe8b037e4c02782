/*
 * Creates OpenGL ES 3.0 renderbuffers with fixed internal formats (16-bit depth, 8-bit stencil,
 * packed 24/8 depth-stencil, and RGBA8 color for multisample only), in single-sample or 4-sample
 * form, and owns each GL handle. Every factory builds a new instance, which generates the GL name,
 * then binds it to GL_RENDERBUFFER, allocates width by height storage through GLUtils30, unbinds,
 * and returns the object taken from its Detachable wrapper. close deletes the name once and zeroes
 * the handle.
 */
package tv.dratenix.rendering.gl.core.es30;

import android.opengl.GLES30;

import java.io.IOException;

import tv.dratenix.promise.Detachable;
import tv.dratenix.rendering.gl.core.GLResource;

final class GLRenderBuffer30 implements GLResource {

    /**
     * Allocates single-sample 16-bit depth storage; the sibling factories below repeat these exact
     * steps and differ only in format and sample count.
     */
    static GLRenderBuffer30 createDepth16(final int width, final int height) {
        // The wrapper is closed whenever this try exits, on normal return or on exception; the
        // buffer handed back comes from detach().
        try (Detachable<GLRenderBuffer30> buffer = new Detachable<>(new GLRenderBuffer30())) {
            GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, buffer.ref().getHandle());
            // Checked right after binding so a bad handle fails here, before storage is allocated.
            GLUtils30.throwIfHasError();
            try {
                GLUtils30.renderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT16, width, height);
            } finally {
                // Runs even if allocating storage throws, so GL_RENDERBUFFER is left bound to 0
                // rather than to this buffer; if the check below also throws, its exception
                // replaces the one from storage.
                GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, 0);
                GLUtils30.throwIfHasError();
            }
            // Only reached when binding, storage and unbinding all completed without an exception.
            return buffer.detach();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same steps as createDepth16 with 8-bit stencil storage.
     */
    static GLRenderBuffer30 createStencil8(final int width, final int height) {
        try (Detachable<GLRenderBuffer30> buffer = new Detachable<>(new GLRenderBuffer30())) {
            GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, buffer.ref().getHandle());
            GLUtils30.throwIfHasError();
            try {
                GLUtils30.renderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_STENCIL_INDEX8, width, height);
            } finally {
                GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, 0);
                GLUtils30.throwIfHasError();
            }
            return buffer.detach();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same steps with one packed storage holding 24-bit depth and 8-bit stencil.
     */
    static GLRenderBuffer30 createDepth24Stencil8(final int width, final int height) {
        try (Detachable<GLRenderBuffer30> buffer = new Detachable<>(new GLRenderBuffer30())) {
            GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, buffer.ref().getHandle());
            GLUtils30.throwIfHasError();
            try {
                GLUtils30.renderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH24_STENCIL8, width, height);
            } finally {
                GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, 0);
                GLUtils30.throwIfHasError();
            }
            return buffer.detach();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Allocates RGBA8 color storage with a fixed 4 samples per pixel, not a caller-chosen count.
     */
    static GLRenderBuffer30 createMultisampleColorBuffer(final int width, final int height) {
        try (Detachable<GLRenderBuffer30> buffer = new Detachable<>(new GLRenderBuffer30())) {
            GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, buffer.ref().getHandle());
            GLUtils30.throwIfHasError();
            try {
                GLUtils30.renderbufferStorageMultisample(GLES30.GL_RENDERBUFFER, 4, GLES30.GL_RGBA8, width, height);
            } finally {
                GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, 0);
                GLUtils30.throwIfHasError();
            }
            return buffer.detach();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Multisample version of createDepth16, again with 4 samples.
     */
    static GLRenderBuffer30 createMultisampleDepth16(final int width, final int height) {
        try (Detachable<GLRenderBuffer30> buffer = new Detachable<>(new GLRenderBuffer30())) {
            GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, buffer.ref().getHandle());
            GLUtils30.throwIfHasError();
            try {
                GLUtils30.renderbufferStorageMultisample(GLES30.GL_RENDERBUFFER, 4, GLES30.GL_DEPTH_COMPONENT16, width, height);
            } finally {
                GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, 0);
                GLUtils30.throwIfHasError();
            }
            return buffer.detach();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Multisample version of createStencil8 with 4 samples.
     */
    static GLRenderBuffer30 createMultisampleStencil8(final int width, final int height) {
        try (Detachable<GLRenderBuffer30> buffer = new Detachable<>(new GLRenderBuffer30())) {
            GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, buffer.ref().getHandle());
            GLUtils30.throwIfHasError();
            try {
                GLUtils30.renderbufferStorageMultisample(GLES30.GL_RENDERBUFFER, 4, GLES30.GL_STENCIL_INDEX8, width, height);
            } finally {
                GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, 0);
                GLUtils30.throwIfHasError();
            }
            return buffer.detach();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Multisample packed depth-stencil with 4 samples.
     */
    static GLRenderBuffer30 createMultisampleDepth24Stencil8(final int width, final int height) {
        try (Detachable<GLRenderBuffer30> buffer = new Detachable<>(new GLRenderBuffer30())) {
            GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, buffer.ref().getHandle());
            GLUtils30.throwIfHasError();
            try {
                GLUtils30.renderbufferStorageMultisample(GLES30.GL_RENDERBUFFER, 4, GLES30.GL_DEPTH24_STENCIL8, width, height);
            } finally {
                GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, 0);
                GLUtils30.throwIfHasError();
            }
            return buffer.detach();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * GL renderbuffer name; 0 marks a buffer that has already been deleted.
     */
    private int mHandle;

    /**
     * Private so instances come only from the factories, which always give them storage.
     */
    private GLRenderBuffer30() {
        mHandle = GLUtils30.genRenderBuffer();
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public void close() {
        // Guards against deleting twice: a second close sees 0 and does nothing.
        if (mHandle != 0) {
            GLUtils30.deleteRenderBuffer(mHandle);
            // Cleared after deletion so getHandle returns 0 for a closed buffer.
            mHandle = 0;
        }
    }

}
