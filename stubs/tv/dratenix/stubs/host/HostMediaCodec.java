/*
 * Stand-in for the device's video output behind android.media.MediaCodec: Robolectric's codec
 * (ShadowMediaCodec, which this extends and which does all the decoding) never puts a frame on the
 * Surface it was configured with, so the SurfaceTexture that Surface was made from never heard of a frame.
 * Here, as on the device, an output buffer released with render (at once or at a time) is a frame queued
 * to that Surface, and its SurfaceTexture is told that a frame is available (HostSurfaceTexture, the
 * device's consumer side of a SurfaceTexture). Nothing is drawn.
 */
package tv.dratenix.stubs.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    /** The Surface the codec renders onto; null for a codec without one (sound). */
    private Surface output;

    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, Object descrambler, int flags) {
        super.native_configure(keys, values, surface, crypto, descrambler, flags);
        output = surface;
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render && output != null) HostSurfaceTexture.frameQueued(output);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        // The SurfaceTexture hears of the frame at once, whatever renderTimestampNs asks; a device
        // shows the frame at about that system time.
        if (output != null) HostSurfaceTexture.frameQueued(output);
    }

    /**
     * The device's consumer side of android.graphics.SurfaceTexture (Robolectric's ShadowSurfaceTexture,
     * which this extends, does nothing there): each live texture is kept by the name that a Surface made
     * from it carries (Surface takes the texture's toString as its name), and a frame queued to such a
     * Surface reaches the texture's frame listener as the device's native side sends it, through
     * SurfaceTexture.postEventFromNative.
     */
    @Implements(SurfaceTexture.class)
    public static class HostSurfaceTexture extends ShadowSurfaceTexture {
        private static final Map<String, WeakReference<SurfaceTexture>> live = new ConcurrentHashMap<>();
        @RealObject private SurfaceTexture texture;

        @Implementation
        protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> weakSelf) {
            live.put(texture.toString(), weakSelf);
        }

        @Implementation
        protected void nativeRelease() {
            live.remove(texture.toString());
        }

        static void frameQueued(Surface surface) {
            String name = ReflectionHelpers.getField(surface, "mName");
            WeakReference<SurfaceTexture> texture = name == null ? null : live.get(name);
            if (texture != null) {
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, texture));
            }
        }
    }
}
