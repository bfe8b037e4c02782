/*
 * Runs a render loop, as a WhenCallback, that draws a Layer onto a SurfaceHolder at most about
 * once per 60 FPS interval until the cancel token fires. A frame is drawn only when the layer
 * reports a new frame or invalidate() has been called since the last posted frame, and
 * prepareFrame must also agree. Other threads share the background color, the invalidate counter
 * and a one-shot end-of-frame listener with the loop. The display-state listener hears false at
 * loop start and then each change in whether drawFrame reported completion.
 */
package tv.dratenix.rendering.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.SurfaceHolder;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import tv.dratenix.promise.Defer;
import tv.dratenix.promise.Deferred;
import tv.dratenix.promise.WhenCallback;
import tv.dratenix.promise.WhenParams;
import tv.dratenix.rendering.layers.CanvasHolder;
import tv.dratenix.rendering.layers.CanvasProxy;
import tv.dratenix.rendering.layers.DebugLayer;
import tv.dratenix.rendering.layers.Layer;
import tv.dratenix.rendering.layers.LayerComposer;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.DebugUtils;
import tv.dratenix.utils.ScaleTranslation;
import tv.dratenix.utils.Stopwatch;

public final class SurfaceViewRenderer implements WhenCallback<Void> {
    /**
     * Integer division gives 16,666,666 ns per loop iteration.
     */
    private static final long INTERVAL_NANO_TIME = 1000000000L / 60L; // NOTE: 60 FPS.

    private final SurfaceHolder mHolder;
    private final int mWidth;
    private final int mHeight;
    private final Iterable<String> mSharedOffscreenKeys;
    private final OnDisplayStateListener mDisplayStateListener;
    private final AtomicInteger mBackColor;
    private final DebugLayer mDebugLayer;
    private final Layer<CanvasProxy> mLayer;
    /**
     * The loop redraws when this differs from the count at the last posted frame, so many
     * invalidate() calls between two frames cause one redraw; the comparison is an inequality, so
     * a wrap on overflow still counts as a change.
     */
    private final AtomicInteger mInvalidateCount;
    /**
     * Holds at most one pending one-shot listener; a new registration replaces the previous set.
     */
    private final AtomicReference<OnFrameCycleOneShotListenerSet> mOnFrameCycleOneShotListenerSet;

    public SurfaceViewRenderer(Context context, SurfaceHolder holder, int width, int height, int backColor, Layer<CanvasProxy> layer,
                               Iterable<String> sharedOffscreenKeys, OnDisplayStateListener displayStateListener, boolean debugState) {
        mHolder = holder;
        mWidth = width;
        mHeight = height;
        mSharedOffscreenKeys = sharedOffscreenKeys;
        mDisplayStateListener = displayStateListener;
        mBackColor = new AtomicInteger(backColor);
        // The debug layer is composed on top only when the app is debuggable; otherwise
        // mDebugLayer stays null and setDebugMode does nothing.
        if (DebugUtils.isDebuggable(context)) {
            mDebugLayer = new DebugLayer(debugState);
            try (LayerComposer<CanvasProxy> composer = new LayerComposer<>()) {
                composer.appendLayer(layer);
                composer.appendLayer(mDebugLayer);
                mLayer = composer.detachAsLayer();
            }
        } else {
            mDebugLayer = null;
            mLayer = layer;
        }

        mInvalidateCount = new AtomicInteger();
        mOnFrameCycleOneShotListenerSet = new AtomicReference<>();
    }

    interface OnFrameCycleOneShotListener {
        void onEndFrame();
    }

    interface OnDisplayStateListener {
        void onDisplayStateChanged(boolean isDisplaying);
    }

    public void setDebugMode(boolean debugMode) {
        if (mDebugLayer != null) {
            mDebugLayer.setEnabled(debugMode);
        }
    }

    public void setBackColor(int backColor) {
        mBackColor.set(backColor);
    }

    public void invalidate() {
        mInvalidateCount.incrementAndGet();
    }

    /**
     * Runs at the start of each iteration. A listener registered during iteration N has invalidate
     * true, so it is skipped at the end of N. The flag is cleared at the start of N+1, and the
     * listener fires at the end of N+1, whether or not that iteration drew.
     */
    private void validateOnFrameCycleOneShotListener() {
        OnFrameCycleOneShotListenerSet set = mOnFrameCycleOneShotListenerSet.get();
        if (set == null) {
            return;
        }
        set.invalidate = false;
    }

    void setOnFrameCycleOneShotListener(@NonNull OnFrameCycleOneShotListener listener) {
        mOnFrameCycleOneShotListenerSet.set(new OnFrameCycleOneShotListenerSet(listener, true));
    }

    private void onEndFrame() {
        OnFrameCycleOneShotListenerSet set = mOnFrameCycleOneShotListenerSet.get();
        if (set == null) {
            return;
        }

        if (set.invalidate) {
            return;
        }

        // Clearing the listener after the call makes it fire once; the set itself stays in the
        // reference.
        if (set.listener != null) {
            set.listener.onEndFrame();
            set.listener = null;
        }
    }

    @NonNull
    @Override
    public Deferred<Void> run(@NonNull WhenParams params) throws Exception {
        LoiLog.d("Start Loop");
        try {
            runInternal(params);
        } finally {
            LoiLog.d("Stop Loop");
        }
        return Defer.success(null);
    }

    private void runInternal(@NonNull WhenParams params) throws Exception {
        try (CanvasHolder canvasHolder = new CanvasHolder(mWidth, mHeight, mSharedOffscreenKeys)) {
            mLayer.reset(SystemClock.elapsedRealtimeNanos(), canvasHolder);
            try {
                ScaleTranslation baseTransform = ScaleTranslation.IDENTITY;
                Stopwatch stopwatch = Stopwatch.startNew();
                int lastInvalidateCount = mInvalidateCount.get();
                // isDrawFrameCompleted starts false to match this report, so true is reported only
                // after the first completed drawFrame.
                mDisplayStateListener.onDisplayStateChanged(false);
                boolean isDrawFrameCompleted = false;

                while (!params.getCancelToken().isCanceled()) {
                    long nanoTime = SystemClock.elapsedRealtimeNanos();

                    validateOnFrameCycleOneShotListener();

                    try {
                        int invalidateCount = mInvalidateCount.get();
                        // Draw only when the layer advanced or an invalidation was requested.
                        if ((mLayer.nextFrame(nanoTime, canvasHolder, false) || lastInvalidateCount != invalidateCount)
                                && mLayer.prepareFrame(nanoTime, canvasHolder, baseTransform)) {
                            Canvas canvas = mHolder.lockCanvas();
                            // lockCanvas can return null, for example while the surface is not
                            // ready; the frame is then skipped and lastInvalidateCount is not
                            // updated, so a pending invalidation is retried next iteration.
                            if (canvas != null) {
                                canvasHolder.setCanvas(canvas);
                                try {
                                    int backColor = mBackColor.get();
                                    // A color of 0 is fully transparent, so the canvas is cleared
                                    // with CLEAR mode instead of blending.
                                    if (backColor != 0) {
                                        canvas.drawColor(backColor);
                                    } else {
                                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                    }
                                    boolean isDrawFrameCompletedNow = mLayer.drawFrame(nanoTime, canvasHolder, baseTransform);
                                    if (isDrawFrameCompletedNow != isDrawFrameCompleted) {
                                        LoiLog.d("Frame state changed. isDrawFrameCompleted: " + isDrawFrameCompleted + " -> " + isDrawFrameCompletedNow);
                                        isDrawFrameCompleted = isDrawFrameCompletedNow;
                                        mDisplayStateListener.onDisplayStateChanged(isDrawFrameCompletedNow);
                                    }
                                } finally {
                                    // The canvas is detached from the holder before posting so
                                    // that layers stop referring to it.
                                    canvasHolder.setCanvas(null);
                                    try {
                                        mHolder.unlockCanvasAndPost(canvas);
                                    } catch (IllegalArgumentException ex) {
                                        LoiLog.w("Failed to unlock canvas and post.", ex);
                                    }
                                }
                                // Only reached after a draw without an exception; a failing
                                // drawFrame still posts in the finally, but the invalidation stays
                                // pending.
                                lastInvalidateCount = invalidateCount;
                            }
                        }
                    } catch (CancellationException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        LoiLog.w("Render error occurred.", ex);
                    } finally {
                        // endFrame and the one-shot check run on every iteration, including ones
                        // that drew nothing or failed.
                        mLayer.endFrame();
                        onEndFrame();
                    }

                    // The stopwatch is restarted after the sleep, so each interval covers work
                    // plus sleep. If an iteration took 5,000,000 ns, the loop sleeps 11,666,666
                    // ns; if it took longer than the interval, it does not sleep.
                    long rest = INTERVAL_NANO_TIME - stopwatch.elapsedNanoTime();

                    if (rest > 0L) {
                        TimeUnit.NANOSECONDS.sleep(rest);
                    }

                    stopwatch.restart();
                }
            } finally {
                // The layer is invalidated however the loop ends, before the CanvasHolder is
                // closed.
                mLayer.invalidate();
            }
        }
    }

    /**
     * Pairs the listener with a flag that blocks it until the start of the next iteration after
     * registration.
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
