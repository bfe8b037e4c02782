/*
 * Stand-in for the device's OpenGL ES driver behind android.opengl.GLES20 and GLES30 (a Robolectric
 * shadow, registered in robolectric.properties). Robolectric's ShadowGLES20 names frame buffers,
 * textures, shaders and programs; this adds the names of buffers and render buffers that the app's
 * GL code asks for, each new name one more than the last, as a driver hands them out, and the size
 * limits that it reads, at the least that OpenGL ES 3.0 guarantees. Every other call draws nothing
 * and reports no error.
 */
package tv.dratenix.stubs.host;

import android.opengl.GLES20;
import android.opengl.GLES30;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class HostGLES20 extends ShadowGLES20 {
    private static int bufferCount;
    private static int renderbufferCount;

    @Implementation
    protected static synchronized void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            // A buffers array shorter than offset + n fails here partway with
            // ArrayIndexOutOfBoundsException; Android's binding checks first and throws
            // IllegalArgumentException.
            buffers[offset + i] = ++bufferCount;
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        switch (pname) {
            case GLES20.GL_MAX_TEXTURE_SIZE:
            case GLES20.GL_MAX_RENDERBUFFER_SIZE:
                params[offset] = 2048;
                break;
            case GLES20.GL_MAX_VIEWPORT_DIMS:
                params[offset] = 2048;
                params[offset + 1] = 2048;
                break;
            case GLES30.GL_MAX_SAMPLES:
                params[offset] = 4;
                break;
            default:
                break;
        }
    }

    @Implementation
    protected static synchronized void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
        for (int i = 0; i < n; i++) {
            renderbuffers[offset + i] = ++renderbufferCount;
        }
    }
}
