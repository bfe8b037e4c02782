/*
 * Runs a render loop on a background task: `run` creates a GL context and sprite over the
 * `SurfaceTexture`, then on each pass redraws the layer only when it has a new frame or the view
 * was invalidated, pacing passes near 60 per second until the cancel token is set. Back color,
 * padding, crop flag, the invalidate counter and the one-shot listener sit in atomics so other
 * threads can change them while the loop reads them each pass. Each pass runs
 * `nextFrame`/`prepareFrame`, clear, `drawFrame`, `swapBuffers`, then always `endFrame` and the
 * one-shot listener.
 */
package tv.dratenix.rendering.gl.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import lombok.val;
import tv.dratenix.promise.Defer;
import tv.dratenix.promise.Deferred;
import tv.dratenix.promise.WhenCallback;
import tv.dratenix.promise.WhenParams;
import tv.dratenix.rendering.gl.core.GLContext;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.core.DrateNixGL;
import tv.dratenix.rendering.gl.layers.GLDebugLayer;
import tv.dratenix.rendering.layers.Layer;
import tv.dratenix.rendering.layers.LayerComposer;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.DebugUtils;
import tv.dratenix.utils.ScaleTranslation;
import tv.dratenix.utils.Stopwatch;

public final class GLTextureViewRenderer implements WhenCallback<Void> {

    /**
     * Integer division gives 16_666_666 ns, about 16.67 ms per pass.
     */
    private static final long INTERVAL_NANO_TIME = 1000_000_000L / 60;

    private final Context mContext;

    private final SurfaceTexture mSurfaceTexture;

    private final int mWidth;

    private final int mHeight;

    private final OnDisplayStateListener mDisplayStateListener;

    private final AtomicInteger mBackColor;

    private final AtomicReference<Rect> mContentPadding;

    private final AtomicBoolean mCropToContentPadding;

    /**
     * Read only once, when `runInternal` creates the GL context.
     */
    private boolean mMultiSampling;

    private final GLDebugLayer mDebugLayer;

    private final Layer<GLSprite> mLayer;

    /**
     * A counter rather than a flag, so invalidations made between passes are not lost; the loop
     * redraws when it differs from the value seen at the last completed draw.
     */
    private final AtomicInteger mInvalidateCount;

    private final AtomicReference<OnFrameCycleOneShotListenerSet> mOnFrameCycleOneShotListenerSet;

    interface OnDisplayStateListener {
        void onDisplayStateChanged(boolean isDisplayed);
    }

    interface OnFrameCycleOneShotListener {
        void onEndFrame();
    }

    public GLTextureViewRenderer(Context context, SurfaceTexture surface, int width, int height, int backColor, Rect contentPadding, boolean cropToContentPadding, Layer<GLSprite> layer, OnDisplayStateListener displayStateListener, boolean multiSampling, boolean isDebugMode) {
        mContext = context;
        mSurfaceTexture = surface;
        mWidth = width;
        mHeight = height;
        mDisplayStateListener = displayStateListener;

        mBackColor = new AtomicInteger(backColor);
        mContentPadding = new AtomicReference<>(contentPadding);
        mCropToContentPadding = new AtomicBoolean(cropToContentPadding);
        mMultiSampling = multiSampling;

        // In debuggable builds the given layer and a debug layer are composed into one layer;
        // otherwise the given layer is used as-is and `setDebugMode` has no effect.
        if (DebugUtils.isDebuggable(context)) {
            mDebugLayer = new GLDebugLayer(isDebugMode);

            try (val builder = new LayerComposer<GLSprite>()) {
                builder.appendLayer(layer);
                builder.appendLayer(mDebugLayer);

                mLayer = builder.detachAsLayer();
            }
        } else {
            mDebugLayer = null;
            mLayer = layer;
        }

        mInvalidateCount = new AtomicInteger();
        mOnFrameCycleOneShotListenerSet = new AtomicReference<>();
    }

    public void setDebugMode(boolean isDebugMode) {
        if (mDebugLayer != null) {
            mDebugLayer.setEnabled(isDebugMode);
        }
    }

    public void setBackColor(int backColor) {
        mBackColor.set(backColor);
    }

    public void setContentPadding(Rect contentPadding) {
        mContentPadding.set(contentPadding);
    }

    public void setCropToContentPadding(boolean cropToContentPadding) {
        mCropToContentPadding.set(cropToContentPadding);
    }

    /**
     * Forces a redraw on a later pass even if the layer reports no new frame, as long as
     * `prepareFrame` returns true.
     */
    public void invalidate() {
        mInvalidateCount.incrementAndGet();
    }

    /**
     * Clears the hold flag on the current listener set so it may fire at the end of this pass; a
     * listener registered mid-pass keeps its flag and fires no earlier than the end of the next
     * full pass.
     */
    private void validateOnFrameCycleOneShotListener() {
        val prev = mOnFrameCycleOneShotListenerSet.get();

        if (prev != null) {
            prev.invalidate = false;
        }
    }

    /**
     * Replaces any earlier listener, which then never fires; the new set starts held, so it waits
     * for a pass that began after it was set.
     */
    void setOnFrameCycleOneShotListener(@NonNull OnFrameCycleOneShotListener listener) {
        mOnFrameCycleOneShotListenerSet.set(new OnFrameCycleOneShotListenerSet(listener, true));
    }

    /**
     * Fires the listener at most once, because it is set to null after the call.
     */
    private void onEndFrame() {
        val set = mOnFrameCycleOneShotListenerSet.get();

        if (set == null || set.invalidate || set.listener == null) {
            return;
        }

        set.listener.onEndFrame();
        set.listener = null;
    }

    @NonNull
    @Override
    public Deferred<Void> run(@NonNull WhenParams whenParams) throws Exception {
        LoiLog.d("Start Loop");

        try {
            runInternal(whenParams);
        } finally {
            LoiLog.d("Stop Loop");
        }

        return Defer.success(null);
    }

    private void runInternal(@NonNull WhenParams whenParams) throws Exception {
        // Padding and crop are taken as of start and then re-applied every pass;
        // try-with-resources closes the sprite, then the context, once the loop exits.
        try (val context = DrateNixGL.createContext(mContext, mSurfaceTexture, mWidth, mHeight, mContentPadding.get(), mCropToContentPadding.get(), mMultiSampling);
             val sprite = context.createSprite()) {
            mLayer.reset(SystemClock.elapsedRealtimeNanos(), sprite);

            try {
                val affineTransform = ScaleTranslation.IDENTITY;
                final Stopwatch sw;

                boolean isDrawFrameCompleted;
                long currentNanoTime;
                int lastInvalidateCount;
                int currentInvalidateCount;

                sw = Stopwatch.startNew();
                lastInvalidateCount = mInvalidateCount.get();

                // Reports "not displayed" before any frame is drawn, so listeners start from a
                // known state.
                mDisplayStateListener.onDisplayStateChanged(false);
                isDrawFrameCompleted = false;

                for (; !whenParams.getCancelToken().isCanceled(); ) {
                    currentNanoTime = SystemClock.elapsedRealtimeNanos();
                    currentInvalidateCount = mInvalidateCount.get();

                    validateOnFrameCycleOneShotListener();

                    try {
                        try {
                            context.setContentPadding(mContentPadding.get());
                            context.setCropToContentPadding(mCropToContentPadding.get());

                            // Draw only when the layer advanced or the view was invalidated.
                            if ((mLayer.nextFrame(currentNanoTime, sprite, false)
                                    || currentInvalidateCount != lastInvalidateCount)
                                    && mLayer.prepareFrame(currentNanoTime, sprite, affineTransform)) {
                                // Resets the clip and transform left by the previous frame before
                                // clearing to the back color.
                                sprite.clearClipRect();
                                sprite.resetTransform();
                                sprite.clear(mBackColor.get());

                                boolean isNewDrawFrameCompleted = mLayer.drawFrame(currentNanoTime, sprite, affineTransform);

                                // The listener hears only transitions, e.g. one false-to-true call
                                // when the layer first completes a frame.
                                if (isNewDrawFrameCompleted != isDrawFrameCompleted) {
                                    LoiLog.d("Frame state changed. isDrawFrameCompleted: " + isDrawFrameCompleted + " -> " + isNewDrawFrameCompleted);

                                    isDrawFrameCompleted = isNewDrawFrameCompleted;
                                    mDisplayStateListener.onDisplayStateChanged(isNewDrawFrameCompleted);
                                }

                                // Updated only after a successful draw, so an invalidation whose
                                // `prepareFrame` returned false, or whose draw threw, stays
                                // pending and is retried on the next pass.
                                lastInvalidateCount = currentInvalidateCount;
                                context.swapBuffers();
                            }
                        } catch (CancellationException e) {
                            // Cancellation is rethrown to end the loop; any other render error is
                            // logged and the loop continues.
                            throw e;
                        } catch (Exception e) {
                            LoiLog.w("Render error occurred.", e);
                        }
                    } finally {
                        // Runs on every pass, whether or not anything was drawn or an error
                        // occurred.
                        mLayer.endFrame();
                        onEndFrame();
                    }

                    // Keep the loop at roughly 60 frames per second.
                    long sleepTime = INTERVAL_NANO_TIME - sw.elapsedNanoTime();
                    // The stopwatch has been running since the previous restart, so it measures
                    // this pass's work: 5 ms of work leaves about 11.67 ms of sleep, and work over
                    // 16.67 ms gives no sleep.
                    if (sleepTime > 0) {
                        TimeUnit.NANOSECONDS.sleep(sleepTime);
                    }

                    sw.restart();
                }
            } finally {
                // Runs on any exit from the loop, including errors, before the sprite and context
                // are closed.
                mLayer.invalidate();
            }
        }
    }

    /**
     * Pairs the one-shot listener with its hold flag; both fields are plain fields changed in
     * place by the render loop.
     */
    private final class OnFrameCycleOneShotListenerSet {

        OnFrameCycleOneShotListener listener;
        boolean invalidate;

        OnFrameCycleOneShotListenerSet(@NonNull OnFrameCycleOneShotListener listener, boolean invalidate) {
            this.listener = listener;
            this.invalidate = invalidate;
        }
    }
}
