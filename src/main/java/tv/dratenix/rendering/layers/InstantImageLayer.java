/*
 * Draws one bitmap, or an integer clip region of it, into the canvas area that Math2D.uniformRect
 * derives from the source size and the canvas size. onReset computes that destination rectangle
 * and a bitmap-filtering paint and marks the layer dirty. onNextFrame reports the dirty flag as a
 * repaint request, and onDrawFrame paints and clears it, so the image is redrawn once per reset.
 * onInvalidate drops readiness and the paint, so a reset has to run again before the next draw.
 */
package tv.dratenix.rendering.layers;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import tv.dratenix.utils.BitmapAndOrientation;
import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

public final class InstantImageLayer
extends BaseLayer<CanvasProxy>
{
    @NonNull private final BitmapAndOrientation mBitmapAndOrientation;
    @Nullable private final Rect mClipRect;
    /**
     * Set only by the three-argument constructor; the two-argument form passes false, so by
     * default onRecycle leaves the bitmap to its owner.
     */
    private boolean mShouldRecycle;

    private boolean mBGIsReadied;
    private boolean mBGIsDirty;

    private Paint mBGFilterPaint;
    private RectF mBGClientRect;

    public InstantImageLayer(
            @NonNull final BitmapAndOrientation bitmapAndOrientation,
            @Nullable final RectF clipRect) {
        this(bitmapAndOrientation, clipRect, false);
    }

    public InstantImageLayer(
            @NonNull final BitmapAndOrientation bitmapAndOrientation,
            @Nullable final RectF clipRect,
            boolean shouldRecycle) {
        mBitmapAndOrientation = bitmapAndOrientation;
        // The float clip is turned into an integer Rect by Math2D.roundRect with the bitmap's
        // bounds; without a clip the whole bitmap is the source.
        if (clipRect != null)
            mClipRect = Math2D.roundRect(
                    clipRect,
                    0,
                    0,
                    mBitmapAndOrientation.getWidth(),
                    mBitmapAndOrientation.getHeight());
        else
            mClipRect = null;
        mShouldRecycle = shouldRecycle;
    }

    @Override
    protected void onRecycle() {
        if (mShouldRecycle) {
            mBitmapAndOrientation.recycle();
        }
    }

    @Override
    public boolean isReadied() {
        return mBGIsReadied;
    }

    @Override
    protected void onInvalidate() {
        mBGIsReadied = false;
        mBGFilterPaint = null;
    }

    @Override
    protected void onReset(final long frameTime, final CanvasProxy canvasProxy) {
        if (mClipRect == null)
            mBGClientRect = Math2D.uniformRect(
                    mBitmapAndOrientation.getWidth(),
                    mBitmapAndOrientation.getHeight(),
                    canvasProxy.getWidth(),
                    canvasProxy.getHeight());
        else
            mBGClientRect = Math2D.uniformRect(
                    mClipRect.width(),
                    mClipRect.height(),
                    canvasProxy.getWidth(),
                    canvasProxy.getHeight());
        mBGFilterPaint = new Paint();
        mBGFilterPaint.setFilterBitmap(true);
        // Setting dirty here is what makes onNextFrame request the first paint after each reset.
        mBGIsDirty = true;
        mBGIsReadied = true;
    }

    @Override
    protected boolean onNextFrame(final long frameTime, final CanvasProxy canvasProxy, final boolean inTransition) {
        return mBGIsDirty;
    }

    @Override
    protected boolean onPrepareFrame(final long frameTime, final CanvasProxy canvasProxy, final ScaleTranslation model) {
        return true;
    }

    @Override
    protected boolean onDrawFrame(
            final long frameTime,
            final CanvasProxy canvasProxy,
            final ScaleTranslation model) {
        // Translating before scaling maps a bitmap point p to model.scale * p + model.translate;
        // for example, scale 2 and translate (10, 0) put (5, 5) at (20, 10).
        canvasProxy.getCanvas().translate(model.translateX, model.translateY);
        canvasProxy.getCanvas().scale(model.scaleX, model.scaleY);
        canvasProxy.getCanvas().drawBitmap(
                mBitmapAndOrientation.getBitmap(),
                mClipRect,
                mBGClientRect,
                mBGFilterPaint);
        mBGIsDirty = false;
        return true;
    }

    @Override
    protected void onEndFrame() {
        // DO NOTHING
    }
}
