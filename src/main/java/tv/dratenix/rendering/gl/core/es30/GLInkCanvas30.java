/*
 * Wraps a native canvas object created from six integers named for text and ink shader programs,
 * and exposes its native handle. The handle is released once through nativeClose; later close
 * calls return early.
 */
package tv.dratenix.rendering.gl.core.es30;

import java.io.Closeable;

import tv.dratenix.rendering.NativeContext;

final class GLInkCanvas30 implements Closeable
{
    static
    {
        // Runs once on class initialization, before either native method of this class can be
        // reached.
        NativeContext.prepare();
    }

    private long mHandle;
    private boolean mIsClosed;

    GLInkCanvas30(
            final int text3DVertexProgram,
            final int text3DFragmentProgram,
            final int ink3DVertexProgram,
            final int ink3DFragmentProgram,
            final int ink3DGeometryProgram,
            final int ink3DEnableGeometry)
    {
        mHandle = nativeCreate(
                text3DVertexProgram,
                text3DFragmentProgram,
                ink3DVertexProgram,
                ink3DFragmentProgram,
                ink3DGeometryProgram,
                ink3DEnableGeometry
        );
    }

    public long getHandle()
    {
        return mHandle;
    }

    @Override
    public void close()
    {
        if (mIsClosed)
        {
            return;
        }

        // Set before the native release so a second close never frees the same handle again;
        // mHandle keeps its value, so getHandle must not be used after close.
        mIsClosed = true;
        nativeClose(mHandle);
    }

    /**
     * 네이티브 캔버스를 생성한다.
     *
     * @return 반환값은 네이티브 핸들이다.
     */
    private static native long nativeCreate(
            final int text3DVertexProgram,
            final int text3DFragmentProgram,
            final int ink3DVertexProgram,
            final int ink3DFragmentProgram,
            final int ink3DGeometryProgram,
            final int ink3DEnableGeometry
    );

    /**
     * 네이티브 캔버스를 해제한다.
     */
    private static native void nativeClose(final long handle);
}
