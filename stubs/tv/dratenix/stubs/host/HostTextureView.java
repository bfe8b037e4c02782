/*
 * Stand-in for the device's hardware renderer behind android.view.TextureView (a Robolectric shadow,
 * registered in robolectric.properties; Robolectric's own renderer never draws a TextureView, so no
 * surface ever came). Just before the view's first draw while attached and sized, as the hardware
 * renderer does in getTextureLayer, it makes the view's SurfaceTexture at the view's size and tells the
 * view's listener that it is available. TextureView's own code then reports size changes and, when the
 * view is detached, destroys the surface; attached again, it gets a new one. Nothing reaches the screen:
 * EGL and GLES over that surface answer as Robolectric's ShadowEGL14 and ShadowGLES20 do.
 */
package tv.dratenix.stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewTreeObserver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class HostTextureView extends ShadowTextureView {
    @RealObject private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        final ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!view.isAttachedToWindow()) {
                    observer.removeOnPreDrawListener(this);
                } else if (view.getWidth() > 0 && view.getHeight() > 0) {
                    observer.removeOnPreDrawListener(this);
                    // The surface comes whether or not the window is hardware-accelerated, unlike
                    // the device, where a TextureView without hardware acceleration never gets
                    // one.
                    makeSurface(view.getWidth(), view.getHeight());
                }
                return true;
            }
        });
    }

    private void makeSurface(int width, int height) {
        TextureViewReflector real = reflector(TextureViewReflector.class, view);
        if (real.getSurface() != null) {
            return;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        surface.setDefaultBufferSize(width, height);
        real.setSurface(surface);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Accessor("mSurface")
        SurfaceTexture getSurface();

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);

        @Direct
        void onAttachedToWindow();
    }
}
