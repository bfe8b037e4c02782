/*
 * Wraps a native object, reached through a long handle, that collects trajectory points and
 * animates them frame by frame. The static initializer runs NativeContext.prepare before any
 * native method can be called. Each public method forwards its arguments to one native call along
 * with the handle. Callers push points, advance with nextFrame and render with drawFrame, then
 * call close.
 */
package tv.dratenix.rendering.gl.ink;

import java.io.Closeable;

import tv.dratenix.rendering.NativeContext;

public final class GLTrajectoryPointer implements Closeable {
    public static final int TRAJECTORY_TYPE_STROKE = 0;
    public static final int TRAJECTORY_TYPE_OVAL = 1;

    static {
        NativeContext.prepare();
    }

    private boolean mIsClosed;
    /**
     * Handle returned by nativeCreate; it is passed to every native call and is not reset after
     * close.
     */
    private long mHandle;

    public GLTrajectoryPointer() {
        mHandle = nativeCreate();
    }

    public void pushPoint(String id, int type, int color, long basePoint, float x, float y, float radX, float radY, long appearMills) {
        nativePushPoint(mHandle, id, type, color, basePoint, x, y, radX, radY, appearMills);
    }

    /**
     * The points bytes are handed to native code as given, together with the last coordinates.
     */
    public void pushPoints(String id, int type, int color, long basePoint, float lastX, float lastY, byte[] points) {
        nativePushPoints(mHandle, id, type, color, basePoint, lastX, lastY, points);
    }

    public void clear() {
        nativeClear(mHandle);
    }

    public boolean nextFrame(long mills) {
        return nativeNextFrame(mHandle, mills);
    }

    public void drawFrame(long mills, float[] matrix, float width, float height, float tailing, float alpha, float scale) {
        nativeDrawFrame(mHandle, mills, matrix, width, height, tailing, alpha, scale);
    }

    @Override
    public void close() {
        // The flag makes close idempotent, so nativeClose runs at most once for this handle.
        if (mIsClosed) {
            return;
        }
        mIsClosed = true;
        nativeClose(mHandle);
    }

    private static native long nativeCreate();
    private static native void nativeClose(long handle);

    private static native void nativePushPoint(long handle, String id, int type, int color, long basePoint, float x, float y, float radX, float radY, long appearMills);
    private static native void nativePushPoints(long handle, String id, int type, int color, long basePoint, float lastX, float lastY, byte[] points);

    private static native void nativeClear(long handle);
    private static native boolean nativeNextFrame(long handle, long mills);
    private static native void nativeDrawFrame(long handle, long mills, float[] matrix, float width, float height, float tailing, float alpha, float scale);
}
