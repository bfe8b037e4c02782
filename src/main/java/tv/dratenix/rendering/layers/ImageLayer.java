/*
 * Draws one bitmap as a layer fitted to the canvas under a scale-and-translate transform. onReset
 * builds the fitted rectangle, an orientation-corrected scaled copy, the paints and a canvas over
 * a shared offscreen bitmap picked by key. onInvalidate drops these and clears the readied flag,
 * so onReset must run again before drawing. Each frame, onPrepareFrame compares the transform with
 * the previous one to track animation, and when zoomed past 1 it redraws the source into the
 * offscreen buffer. onDrawFrame then copies that buffer to the screen, or otherwise draws the
 * scaled copy directly under the transform.
 */
package tv.dratenix.rendering.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import tv.dratenix.rendering.utils.AnimationState;
import tv.dratenix.rendering.utils.FrameEvent;
import tv.dratenix.utils.BitmapAndOrientation;
import tv.dratenix.utils.BitmapUtil;
import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

public final class ImageLayer extends BaseLayer<CanvasProxy> {
    // bitmap
    private final BitmapAndOrientation mBitmapAndOrientation;
    /**
     * When true, onRecycle also recycles the wrapped bitmap.
     */
    private boolean mShouldRecycle;
    // animation
    private final AnimationState mAnimationState;
    // state
    private boolean mBGIsReadied;
    /**
     * Set by onReset and cleared by the first draw, so onNextFrame asks for at least one frame
     * after each reset.
     */
    private boolean mBGIsDirty;
    /**
     * Transform seen by the previous prepare; null after reset so the first frame is not taken for
     * a change.
     */
    private ScaleTranslation mBGLastTransform;
    // draw
    private Paint mBGNoFilterPaint;
    private Paint mBGFilterPaint;
    private RectF mBGClientRect;
    private RectF mBGScreenRect;
    /**
     * May be the source bitmap itself, which is why onInvalidate checks identity before recycling
     * it.
     */
    private Bitmap mBGScaledBitmap;
    /**
     * Looked up from the shared offscreen map, so invalidation only drops the reference.
     */
    private Bitmap mBGOffscreen;
    private Canvas mBGOffscreenCanvas;
    private final FrameEvent mBGOffscreenUpdateEvent;
    private final String mOffscreenKey;

    public ImageLayer(final BitmapAndOrientation bitmapAndOrientation, final String bgOffscreenKey) {
        this(bitmapAndOrientation, bgOffscreenKey, false);
    }

    public ImageLayer(final BitmapAndOrientation bitmapAndOrientation, final String bgOffscreenKey, final boolean shouldRecycle) {
        mBitmapAndOrientation = bitmapAndOrientation;
        mOffscreenKey = bgOffscreenKey;
        mShouldRecycle = shouldRecycle;
        mAnimationState = new AnimationState();
        mBGOffscreenUpdateEvent = new FrameEvent();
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
        mBGNoFilterPaint = null;
        mBGFilterPaint = null;
        // Recycling when the scaled copy is the source bitmap would free the image this layer
        // still draws from.
        if (mBGScaledBitmap != null && mBitmapAndOrientation.getBitmap() != mBGScaledBitmap) {
            mBGScaledBitmap.recycle();
            mBGScaledBitmap = null;
        }
        // free offscreen
        mBGOffscreenCanvas = null;
        mBGOffscreen = null;
    }

    @Override
    protected void onReset(final long frameTime, final CanvasProxy state) {
        // scale background image to screen
        mBGClientRect = Math2D.uniformRect(mBitmapAndOrientation.getWidth(),
                mBitmapAndOrientation.getHeight(),
                state.getWidth(),
                state.getHeight());
        // scale it (if required)
        mBGScaledBitmap = BitmapUtil.correctOrientationAndScale(mBitmapAndOrientation.getBitmap(),
                mBitmapAndOrientation.getExifOrientation(),
                mBGClientRect.width());

        // Full-canvas rectangle the offscreen buffer is stretched onto when drawn.
        mBGScreenRect = new RectF(0, 0, state.getWidth(), state.getHeight());
        mBGFilterPaint = new Paint();
        mBGFilterPaint.setFilterBitmap(true);
        mBGNoFilterPaint = new Paint();
        mBGNoFilterPaint.setFilterBitmap(false);

        // offscreen buffer
        mBGOffscreen = state.getSharedOffscreens().get(mOffscreenKey);
        // canvas for offscreen
        mBGOffscreenCanvas = new Canvas(mBGOffscreen);

        // Clearing the last transform and signalling the event forces the first zoomed frame to
        // redraw the offscreen buffer.
        mBGLastTransform = null;
        mBGOffscreenUpdateEvent.set();

        mBGIsDirty = true;
        mBGIsReadied = true;
    }

    @Override
    protected boolean onNextFrame(final long frameTime, final CanvasProxy state, final boolean anyLayerDirty) {
        return (mBGIsDirty || mAnimationState.isAnimating());
    }

    @Override
    protected boolean onPrepareFrame(final long frameTime, final CanvasProxy state, final ScaleTranslation targetTransform) {
        // detect animation
        if (mBGLastTransform != null && !targetTransform.equals(mBGLastTransform)) {
            mBGOffscreenUpdateEvent.set();
            mAnimationState.setAnimation();
        }else {
            if (mAnimationState.tryStopAnimation()) {
                mBGOffscreenUpdateEvent.set();
            }
        }
        mBGLastTransform = targetTransform;
        // update offscreen buffer
        if ((targetTransform.scaleX > 1 || targetTransform.scaleY > 1) && mBGOffscreenUpdateEvent.isSignaled()) {
            mBGOffscreenUpdateEvent.beginFrame();
            // clear and redraw offscreen buffer
            final int saveCount = mBGOffscreenCanvas.save();
            try {
                mBGOffscreenCanvas.translate(targetTransform.translateX, targetTransform.translateY);
                mBGOffscreenCanvas.scale(targetTransform.scaleX, targetTransform.scaleY);
                // Clearing first stops the previous frame's pixels from showing around the newly
                // positioned image.
                mBGOffscreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mBGOffscreenCanvas.drawBitmap(mBitmapAndOrientation.getBitmap(), null, mBGClientRect, mBGFilterPaint);
            } finally {
                mBGOffscreenCanvas.restoreToCount(saveCount);
            }
            mBGOffscreenUpdateEvent.endFrame();
        }
        return true;
    }

    @Override
    protected void onEndFrame() {

    }

    @Override
    protected boolean onDrawFrame(final long frameTime, final CanvasProxy state, final ScaleTranslation targetTransform) {
        // Same test as in onPrepareFrame, so this path only draws a buffer that onPrepareFrame has
        // filled.
        if (targetTransform.scaleX > 1 || targetTransform.scaleY > 1) {
            // we are using offscreen buffer
            state.getCanvas().drawBitmap(mBGOffscreen, null, mBGScreenRect, mBGNoFilterPaint);
        }else {
            state.getCanvas().translate(targetTransform.translateX, targetTransform.translateY);
            state.getCanvas().scale(targetTransform.scaleX, targetTransform.scaleY);
            state.getCanvas().drawBitmap(mBGScaledBitmap, null, mBGClientRect, mBGFilterPaint);
        }
        // With dirty cleared, onNextFrame reports no work once animation also stops.
        mBGIsDirty = false;
        return true;
    }
}
