package tv.dratenix.rendering.gl.core.es20;

import java.io.Closeable;

import tv.dratenix.rendering.NativeContext;

/**
 * Wraps a native canvas handle that draws strokes with the sprite's program and buffers; the
 * static block loads the native side before any native method can run.
 */
final class GLInkCanvas20 implements Closeable
{
    static
    {
        NativeContext.prepare();
    }

    private long mHandle;
    private boolean mIsClosed;

    GLInkCanvas20(
            final int solidColorProgram,
            final int strokeVertices,
            final int strokeVertexBuffer,
            final int strokeIndices,
            final int strokeIndexBuffer,
            final int rectVertexBuffer)
    {
        // GL object names are passed as plain ints; close() here calls only nativeClose and
        // deletes none of them on the Java side.
        mHandle = nativeCreate(
                solidColorProgram,
                strokeVertices,
                strokeVertexBuffer,
                strokeIndices,
                strokeIndexBuffer,
                rectVertexBuffer
        );
    }

    public long getHandle()
    {
        return mHandle;
    }

    /**
     * The flag makes close() idempotent so the native handle is released only once.
     */
    @Override
    public void close()
    {
        if (mIsClosed)
        {
            return;
        }

        // Set before the native call, so even if nativeClose throws, a later close() does not
        // release the handle again.
        mIsClosed = true;
        nativeClose(mHandle);
    }

    private static native long nativeCreate(
            final int solidColorProgram,
            final int strokeVertices,
            final int strokeVertexBuffer,
            final int strokeIndices,
            final int strokeIndexBuffer,
            final int rectVertexBuffer
    );

    private static native void nativeClose(final long handle);
}
