package tv.dratenix.rendering.gl.core.es20;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import tv.dratenix.rendering.gl.core.GLOffscreen;
import tv.dratenix.rendering.gl.core.GLTexture;
import tv.dratenix.support.LoiLog;

/**
 * CPU bitmap drawn through a Canvas and uploaded to a texture by flip().
 */
final class GLOffscreen20 implements GLOffscreen
{
    private int mWidth;
    private int mHeight;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private GLTexture20 mTexture;

    /**
     * Sized in texture pixels, not logical units.
     */
    private static Bitmap createBitmap(int width, int height)
    {
        try
        {
            // ARGB_8888 uses 4 bytes per pixel, so a 1024x1024 bitmap takes 4 MiB.
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        catch(final OutOfMemoryError error)
        {
            LoiLog.w("Failed to create bitmap by out of memory. Retry!", error);
            // One collection and one retry; a second OutOfMemoryError reaches the caller.
            System.gc();

            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    GLOffscreen20(final int width, final int height, final int textureWidth, final int textureHeight)
    {
        LoiLog.d("width=" + width + ", height=" + height + ", bufferWidth=" + textureWidth + ", bufferHeight=" + textureHeight);
        mWidth = width;
        mHeight = height;
        // The bitmap gets the texture size, and width and height stay logical sizes for callers.
        mBitmap = createBitmap(textureWidth, textureHeight);
        mCanvas = new Canvas(mBitmap);
        // Drawing in logical units fills the larger bitmap: width 100 on a 200-pixel texture
        // scales by 2.
        mCanvas.scale((float)textureWidth / width, (float)textureHeight / height);

        // The texture is sized from the bitmap actually created.
        mTexture = GLTexture20.create(width, height, mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    public void close()
    {
        // Cleared first so getCanvas() returns null after close rather than a canvas over a
        // recycled bitmap.
        mCanvas = null;

        if (mBitmap != null)
        {
            mBitmap.recycle();
            mBitmap = null;
        }

        // Stays null after detachTexture(), so a detached texture is not closed here.
        if (mTexture != null)
        {
            mTexture.close();
            mTexture = null;
        }
    }

    @Override
    public int getWidth()
    {
        return mWidth;
    }

    @Override
    public int getHeight()
    {
        return mHeight;
    }

    @Override
    public Canvas getCanvas()
    {
        return mCanvas;
    }

    @Override
    public Bitmap getBitmap()
    {
        return mBitmap;
    }

    /**
     * The texture changes only here, so drawing on the canvas shows up after the next flip().
     */
    @Override
    public void flip()
    {
        // updateTexture only records the bitmap; its pixels reach GL when the texture's own flip()
        // runs. The bitmap matches the texture's raw size because both come from textureWidth and
        // textureHeight.
        mTexture.updateTexture(mBitmap);
    }

    @Override
    public GLTexture getTexture()
    {
        return mTexture;
    }

    /**
     * Hands over the texture so close() no longer deletes it; the caller must close it, and flip()
     * cannot be used afterwards.
     */
    @Override
    public GLTexture detachTexture()
    {
        final GLTexture20 texture = mTexture;
        mTexture = null;

        return texture;
    }
}
