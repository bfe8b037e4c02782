/*
 * Runs a paced render loop on a GL surface until the cancel token fires. Each pass asks the layer
 * whether to redraw, draws with the current settings, swaps buffers and sleeps to hold about 60
 * frames per second. Setters publish the back color, padding, crop flag and redraw requests
 * through atomics that the loop reads on every pass. In debuggable builds the given layer is
 * composed together with a debug layer. A one-shot listener fires once after the end of a later
 * frame.
 */
package tv.dratenix.rendering.gl.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.SurfaceHolder;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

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

public class GLSurfaceViewRenderer implements WhenCallback<Void> {
    /**
     * One frame period in nanoseconds: 1000000000 / 60 truncates to 16666666.
     */
    private static final long INTERVAL_NANO_TIME = 1000000000L / 60;

    /**
     * Receives the value of the layer's last drawFrame result, first false when the loop starts
     * and then only when it changes.
     */
    interface OnDisplayStateListener {
        void onDisplayStateChanged(boolean isDrawFrameCompleted);
    }

    private final Context mContext;
    private final SurfaceHolder mHolder;
    private final int mWidth;
    private final int mHeight;
    private final GLSurfaceViewRenderer.OnDisplayStateListener mDisplayStateListener;
    /**
     * Held in atomics so values written by the setters are picked up by the loop on its next pass.
     */
    private final AtomicInteger mBackColor;
    private final AtomicReference<Rect> mContentPadding;
    private final AtomicBoolean mCropToContentPadding;
    /**
     * Only read once, when the GL context is created at loop start.
     */
    private boolean mMultiSampling;
    private final GLDebugLayer mDebugLayer;
    private final Layer<GLSprite> mLayer;
    /**
     * A counter rather than a flag, so any number of invalidate calls between two frames leads to
     * exactly one redraw.
     */
    private final AtomicInteger mInvalidateCount;
    private final AtomicReference<OnFrameCycleOneShotListenerSet> mOnFrameCycleOneShotListenerSet;

    public GLSurfaceViewRenderer(Context context, SurfaceHolder holder, int width, int height,
                                 int backColor, Rect contentPadding, boolean cropToContentPadding, Layer<GLSprite> layer,
                                 OnDisplayStateListener displayStateListener, boolean multiSampling,
                                 boolean enableDebugLayer) {
        mContext = context;
        mHolder = holder;
        mWidth = width;
        mHeight = height;
        mDisplayStateListener = displayStateListener;
        mBackColor = new AtomicInteger(backColor);
        mContentPadding = new AtomicReference<>(contentPadding);
        mCropToContentPadding = new AtomicBoolean(cropToContentPadding);
        mMultiSampling = multiSampling;

        // Outside debuggable builds mDebugLayer stays null and setDebugMode does nothing.
        if (DebugUtils.isDebuggable(context)) {
            mDebugLayer = new GLDebugLayer(enableDebugLayer);
            // The composer is closed after detachAsLayer hands back the combined layer that the
            // loop drives.
            try (LayerComposer<GLSprite> lc = new LayerComposer<>()) {
                lc.appendLayer(layer);
                lc.appendLayer(mDebugLayer);
                mLayer = lc.detachAsLayer();
            }
        } else {
            mDebugLayer = null;
            mLayer = layer;
        }

        mInvalidateCount = new AtomicInteger();

        mOnFrameCycleOneShotListenerSet = new AtomicReference<>();
    }

    public void setDebugMode(boolean mode) {
        if (mDebugLayer != null) {
            mDebugLayer.setEnabled(mode);
        }
    }

    public void setBackColor(int color) {
        mBackColor.set(color);
    }

    public void setContentPadding(Rect padding) {
        mContentPadding.set(padding);
    }

    public void setCropToContentPadding(boolean cropToContentPadding) {
        mCropToContentPadding.set(cropToContentPadding);
    }

    public void invalidate() {
        mInvalidateCount.incrementAndGet();
    }

    /**
     * Arms the current listener set by clearing its flag, so onEndFrame can fire it at the end of
     * this pass.
     */
    private void validateOnFrameCycleOneShotListener() {
        OnFrameCycleOneShotListenerSet old = mOnFrameCycleOneShotListenerSet.get();
        if (old != null) {
            old.invalidate = false;
        }
    }

    /**
     * Replaces any pending listener; starting with the flag true keeps it from firing at the end
     * of a pass already under way. Set during frame N, it is armed at the start of N+1 and fires
     * after N+1 ends.
     */
    void setOnFrameCycleOneShotListener(@NonNull OnFrameCycleOneShotListener listener) {
        mOnFrameCycleOneShotListenerSet.set(new OnFrameCycleOneShotListenerSet(listener, true));
    }

    /**
     * Fires at most once, because the listener is cleared after the call.
     */
    private void onEndFrame() {
        OnFrameCycleOneShotListenerSet old = mOnFrameCycleOneShotListenerSet.get();
        if (old != null && !old.invalidate && old.listener != null) {
            old.listener.onEndFrame();
            old.listener = null;
        }
    }

    /**
     * Blocks for the life of the loop and returns a completed deferred only after cancellation;
     * exceptions from the loop propagate after the stop is logged.
     */
    @NonNull
    @Override
    public Deferred<Void> run(@NonNull WhenParams dependParams) throws Exception {
        LoiLog.d("Start Loop");

        try {
            runInternal(dependParams);
        } finally {
            LoiLog.d("Stop Loop");
        }

        return Defer.success(null);
    }

    private void runInternal(@NonNull WhenParams dependParams) throws Exception {
        // The context and sprite are closed when the loop exits, after the layer's invalidate in
        // the inner finally has run.
        try (GLContext context = DrateNixGL.createContext(mContext, mHolder,
                mWidth, mHeight, mContentPadding.get(), mCropToContentPadding.get(), mMultiSampling);
             GLSprite sprite = context.createSprite()) {
            mLayer.reset(SystemClock.elapsedRealtimeNanos(), sprite);

            try {
                ScaleTranslation scaleTranslation = ScaleTranslation.IDENTITY;

                boolean isDrawFrameCompleted = false;
                // The last invalidate count that was drawn; a pending request survives a pass
                // where prepareFrame returns false and is retried on the next one.
                int invalidateCount = mInvalidateCount.get();

                final Stopwatch stopwatch = Stopwatch.startNew();
                mDisplayStateListener.onDisplayStateChanged(false);

                while (!dependParams.getCancelToken().isCanceled()) {
                    final long timeNano = SystemClock.elapsedRealtimeNanos();

                    final int currentInvalidateCount = mInvalidateCount.get();

                    validateOnFrameCycleOneShotListener();

                    try {
                        // Pushed on every pass so setter changes apply from the next frame on.
                        context.setContentPadding(mContentPadding.get());
                        context.setCropToContentPadding(mCropToContentPadding.get());

                        // Redraw only when the layer advanced or invalidate() was called since the last frame.
                        if ((mLayer.nextFrame(timeNano, sprite, false) || invalidateCount != currentInvalidateCount) &&
                                mLayer.prepareFrame(timeNano, sprite, scaleTranslation)) {
                            // Clip and transform are reset before each draw so state from the
                            // previous frame does not carry over.
                            sprite.clearClipRect();
                            sprite.resetTransform();
                            sprite.clear(mBackColor.get());

                            boolean currentDrawFrameCompleted = mLayer.drawFrame(timeNano, sprite, scaleTranslation);
                            if (isDrawFrameCompleted != currentDrawFrameCompleted) {
                                LoiLog.d("Frame state changed. isDrawFrameCompleted: " + isDrawFrameCompleted + " -> " + currentDrawFrameCompleted);
                                isDrawFrameCompleted = currentDrawFrameCompleted;
                                mDisplayStateListener.onDisplayStateChanged(isDrawFrameCompleted);
                            }

                            // Only updated after an actual draw, marking these requests as served.
                            invalidateCount = currentInvalidateCount;

                            // Skipped passes do not swap, so the previous image stays on screen.
                            context.swapBuffers();
                        }
                    } catch (CancellationException e) {
                        // Cancellation ends the loop; any other error is logged and the loop goes
                        // on to the next frame.
                        throw e;
                    } catch (Exception e) {
                        LoiLog.w("Render error occurred.", e);
                    } finally {
                        // Runs on every pass, even when nothing was drawn or drawing failed.
                        mLayer.endFrame();
                        onEndFrame();
                    }

                    // The stopwatch is restarted after the sleep, so it measures only this pass's
                    // work. If a pass took 5 ms, the thread sleeps about 11.67 ms; if it took 20
                    // ms, wait is negative and the next pass starts at once.
                    long wait = INTERVAL_NANO_TIME - stopwatch.elapsedNanoTime();
                    if (wait > 0) {
                        TimeUnit.NANOSECONDS.sleep(wait);
                    }
                    stopwatch.restart();
                }
            } finally {
                // Runs on every exit from the loop, whether through cancellation or an exception.
                mLayer.invalidate();
            }
        }
    }

    /**
     * Pairs a listener with its flag; true means registered but not yet armed by a loop pass.
     */
    private final class OnFrameCycleOneShotListenerSet {
        OnFrameCycleOneShotListener listener;
        boolean invalidate;

        OnFrameCycleOneShotListenerSet(@NonNull OnFrameCycleOneShotListener listener, boolean invalidate) {
            this.listener = listener;
            this.invalidate = invalidate;
        }
    }

    interface OnFrameCycleOneShotListener {
        void onEndFrame();
    }
}
