/*
 * Sets up EGL on the default display and builds a GLContext, trying an OpenGL ES 3.0 configuration
 * and context first and falling back to ES 2.0. createContext drives the flow: it initializes the
 * display, asks getConfig for one matching config (getConfig builds its attribute list with
 * createConfigSpec), creates the EGL context, and hands display, config, context and surface to
 * GLContext30 or GLContext20. Multisampling is requested only when it is enabled and the frame is
 * small enough. If creation fails before a wrapper is built, the display and context are released
 * and the exception propagates.
 */
package tv.dratenix.rendering.gl.core;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.GLUtils;

import tv.dratenix.rendering.gl.core.es20.GLContext20;
import tv.dratenix.rendering.gl.core.es30.GLContext30;
import tv.dratenix.support.LoiLog;

/**
 * EGL を初期化して GLContext を作成するヘルパークラスです。
 */
public class DrateNixGL {
  // Integer constants to determine an OpenGL ES version.
  private static final int OPENGL_ES_VERSION_20 = 2;
  private static final int OPENGL_ES_VERSION_30 = 3;

  /**
   * The class has only static members, so no instance is ever created.
   */
  private DrateNixGL() {
    // no instance.
  }

  /**
   * Builds the key/value list for eglChooseConfig, ending with EGL_NONE. It asks for 8-bit RGBA,
   * an 8-bit stencil, the given depth size and the given renderable type; with multisampling it
   * also asks for one sample buffer with 4 samples.
   */
  private static int[] createConfigSpec(int renderableType, int depthSize, boolean multisampling) {
    final int EGL_RENDERABLE_TYPE = 0x3040;
    final int EGL_SAMPLE_BUFFERS = 0x3032;
    final int EGL_SAMPLES = 0x3031;

    if (multisampling) {
      return new int[]{
              EGL14.EGL_LEVEL, 0,
              EGL_RENDERABLE_TYPE, renderableType,
              EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
              EGL14.EGL_RED_SIZE, 8,
              EGL14.EGL_GREEN_SIZE, 8,
              EGL14.EGL_BLUE_SIZE, 8,
              EGL14.EGL_ALPHA_SIZE, 8,
              EGL14.EGL_DEPTH_SIZE, depthSize,
              EGL14.EGL_STENCIL_SIZE, 8,
              EGL_SAMPLE_BUFFERS, 1,
              EGL_SAMPLES, 4,
              EGL14.EGL_NONE
      };
    }

    return new int[]{
            EGL14.EGL_LEVEL, 0,
            EGL_RENDERABLE_TYPE, renderableType,
            EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_DEPTH_SIZE, depthSize,
            EGL14.EGL_STENCIL_SIZE, 8,
            EGL14.EGL_NONE
    };
  }

  /**
   * Returns null when eglChooseConfig fails, finds no match or leaves the slot empty, so callers
   * can treat null as "try the next option".
   */
  private static EGLConfig getConfig(EGLDisplay display, int renderableType, int depthSize, boolean multisampling) {
    final int[] specs = createConfigSpec(renderableType, depthSize, multisampling);
    final int[] ids = new int[1];
    final EGLConfig[] configs = new EGLConfig[1];

    // Asks for at most one config, since configs.length is 1; ids[0] receives the number of
    // configs that matched.
    final boolean success = EGL14.eglChooseConfig(display, specs, 0, configs, 0, configs.length, ids, 0);
    if (!success) {
      LoiLog.d("eglChooseConfig failed(" + GLUtils.getEGLErrorString(EGL14.eglGetError()) + ").");
      return null;
    }

    if (ids[0] <= 0) {
      LoiLog.d("eglConfig not initialized.");
      return null;
    }

    final EGLConfig config = configs[0];
    if (config == null) {
      LoiLog.d("eglConfig not initialized.");
      return null;
    }

    return config;
  }

  /**
   * GLContext インスタンスを作成します。
   */
  public static GLContext createContext(Context context, Object nativeSurface, int width, int height, Rect contentPadding, boolean fillCanvas, boolean enableMultisampling) {
    // For example, 1920x1080 gives 2,073,600 pixels, which passes the <= check. 2560x1440 gives
    // 3,686,400 pixels, so multisampling is turned off even when enableMultisampling is true.
    final boolean multisampling = enableMultisampling && width * height <= GLSpec.MAX_MULTISAMPLING_PIXELS;

    EGLContext eglContext = null;
    EGLDisplay eglDisplay = null;
    boolean initializingContextSucceeded = false;
    Exception contextException = null;

    try {
      final EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
      if (display == EGL14.EGL_NO_DISPLAY) {
        final String message = "eglGetDisplay failed(" + GLUtils.getEGLErrorString(EGL14.eglGetError()) + ").";
        LoiLog.e(message);
        throw new RuntimeException(message);
      }

      int[] version = new int[2];
      // version[0] receives the major version and version[1] the minor version.
      if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
          final String message = "eglInitialize failed(" + GLUtils.getEGLErrorString(EGL14.eglGetError()) + ").";
          LoiLog.e(message);
          throw new RuntimeException(message);
      }
      // 初期化に成功したディスプレイのみを後始末の対象にする
      eglDisplay = display;

      LoiLog.i("eglInitialize succeeded. major=" + version[0] + ", minor=" + version[1]);

      // The ES 3.0 attempt uses a 24-bit depth buffer and is made only once. It does not retry
      // without multisampling; any failure falls through to the ES 2.0 path.
      EGLConfig es30Config = getConfig(eglDisplay, EGLExt.EGL_OPENGL_ES3_BIT_KHR, 24, multisampling);
      if (es30Config != null) {
        final int[] attrs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, OPENGL_ES_VERSION_30,
                EGL14.EGL_NONE
        };
        eglContext = EGL14.eglCreateContext(eglDisplay, es30Config, EGL14.EGL_NO_CONTEXT, attrs, 0);
        if (eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT) {
          LoiLog.i("Use OpenGL ES Version: 3.0");
          // The flag is set before the wrapper's constructor runs. If that constructor throws, the
          // finally block leaves the EGL display and context alone.
          initializingContextSucceeded = true;
          return new GLContext30(context, eglDisplay, es30Config, eglContext, nativeSurface, width, height, contentPadding, fillCanvas);
        }
      }

      // ES 2.0 asks for a 16-bit depth buffer only together with multisampling; otherwise it asks
      // for no depth buffer.
      EGLConfig es20Config = getConfig(eglDisplay, EGL14.EGL_OPENGL_ES2_BIT, multisampling ? 16 : 0, multisampling);
      // If multisampling is on and no config matched, the search is retried once without
      // multisampling and without a depth buffer.
      if (multisampling && es20Config == null) {
        LoiLog.i("Force disable OpenGL multisampling.");
        es20Config = getConfig(eglDisplay, EGL14.EGL_OPENGL_ES2_BIT, 0, false);
      }
      if (es20Config != null) {
        int[] attrs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, OPENGL_ES_VERSION_20,
                EGL14.EGL_NONE
        };
        eglContext = EGL14.eglCreateContext(eglDisplay, es20Config, EGL14.EGL_NO_CONTEXT, attrs, 0);
        if (eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT) {
          LoiLog.i("Use OpenGL ES Version: 2.0");
          initializingContextSucceeded = true;
          return new GLContext20(context, eglDisplay, es20Config, eglContext, nativeSurface, width, height, contentPadding, fillCanvas);
        }
      }

      // Reached when neither version yields both a config and a context; throwing here sends
      // control into the cleanup in finally.
      throw new RuntimeException("eglCreateContext failed.");
    } catch (Exception exception) {
      // Records the failure so that finally can tell a failed attempt from a successful return
      // before rethrowing.
      contextException = exception;
      throw exception;
    } finally {
      // GLContext の作成に入る前に失敗した場合のみ EGL のリソースを解放する
      if (contextException != null && !initializingContextSucceeded) {
        // eglContext holds the last value returned by eglCreateContext, so it is non-null only if
        // a creation call was reached.
        if (eglContext != null && eglDisplay != null) {
          EGL14.eglDestroyContext(eglDisplay, eglContext);
          LoiLog.i("eglDestroyContext.");
        }
        // eglDisplay is assigned only after eglInitialize succeeds, so eglTerminate is never
        // called on a display that was not initialized.
        if (eglDisplay != null) {
          EGL14.eglTerminate(eglDisplay);
          LoiLog.i("eglTerminate.");
        }
      }
    }
  }
}
