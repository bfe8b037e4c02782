package tv.dratenix.rendering.gl.core.es20;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import tv.dratenix.rendering.gl.core.GLContext;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.support.LoiLog;

/**
 * OpenGL ES 2.0 context on a window surface. It takes over the display and context that
 * DrateNixGL made and releases them in close(); the thread that creates it keeps it current.
 */
public final class GLContext20 implements GLContext {
    private final Context mContext;
    private final int mWidth;
    private final int mHeight;
    /**
     * The same holders are passed to every sprite, so a later setContentPadding or
     * setCropToContentPadding is visible to sprites that were already made.
     */
    private final AtomicReference<Rect> mContentPadding;
    private final AtomicBoolean mCropToContentPadding;
    private EGLDisplay mDisplay;
    private EGLContext mEglContext;
    private EGLSurface mSurface;

    public GLContext20(Context context, EGLDisplay display, EGLConfig config, EGLContext eglContext,
                       Object nativeSurface, int width, int height, Rect contentPadding, boolean cropToContentPadding) {
        mContext = context;
        mWidth = width;
        mHeight = height;
        mContentPadding = new AtomicReference<>(contentPadding);
        mCropToContentPadding = new AtomicBoolean(cropToContentPadding);
        mDisplay = display;
        mEglContext = eglContext;

        try {
            // The attribute list holds only its EGL_NONE terminator, so the window surface is
            // created with default attributes.
            mSurface = EGL14.eglCreateWindowSurface(display, config, nativeSurface, new int[]{EGL14.EGL_NONE}, 0);
            if (mSurface == null || mSurface == EGL14.EGL_NO_SURFACE) {
                throw new RuntimeException("eglCreateWindowSurface failed(" + GLUtils.getEGLErrorString(EGL14.eglGetError()) + ").");
            }
            // The context becomes current on the creating thread; GL work for this context must
            // run there.
            if (!EGL14.eglMakeCurrent(display, mSurface, mSurface, eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed(" + GLUtils.getEGLErrorString(EGL14.eglGetError()) + ").");
            }
        } catch (RuntimeException e) {
            LoiLog.e(e.getMessage());
            close();
            throw e;
        }
    }

    @Override
    public GLSprite createSprite() {
        return new GLSprite20(mContext, mWidth, mHeight, mContentPadding, mCropToContentPadding);
    }

    @Override
    public void setContentPadding(Rect contentPadding) {
        mContentPadding.set(contentPadding);
    }

    @Override
    public void setCropToContentPadding(boolean cropToContentPadding) {
        mCropToContentPadding.set(cropToContentPadding);
    }

    @Override
    public void swapBuffers() {
        // A failed swap is only logged; the caller is not told.
        if (!EGL14.eglSwapBuffers(mDisplay, mSurface)) {
            LoiLog.w("eglSwapBuffers failed(" + GLUtils.getEGLErrorString(EGL14.eglGetError()) + ").");
        }
    }

    @Override
    public void close() {
        // A null display marks the context as closed, so a second close does nothing.
        if (mDisplay == null) {
            return;
        }
        // The surface and context are released from this thread first, so they are not current
        // when destroyed.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (mSurface != null && mSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(mDisplay, mSurface);
        }
        mSurface = null;
        EGL14.eglDestroyContext(mDisplay, mEglContext);
        mEglContext = null;
        // After this the display cannot be used again without another eglInitialize.
        EGL14.eglTerminate(mDisplay);
        mDisplay = null;
        LoiLog.i("GLContext20 closed.");
    }
}
