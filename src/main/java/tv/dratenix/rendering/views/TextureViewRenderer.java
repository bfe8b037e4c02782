/*
 * Draws a layer tree onto a SurfaceTexture in a loop that runs as a promise callback, pacing
 * frames to about 60 per second. The constructor combines the given layer with a debug layer when
 * the app is debuggable. Callers feed the loop through atomic fields: a background color, an
 * invalidate counter that forces a redraw even when the layers report no update, and a one-shot
 * listener that fires at the end of a frame. run drives run_internal until the cancel token is
 * canceled, reports changes in display state, and releases the surface when it stops.
 */
package tv.dratenix.rendering.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.Surface;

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

public final class TextureViewRenderer implements WhenCallback<Void> {
	private final SurfaceTexture mSurfaceTexture;
	private final int mWidth, mHeight;

	private final DebugLayer mDebugLayer;
	private final Layer<CanvasProxy> mLayer;
	private final Iterable<String> mSharedOffscreenKeys;
	private final OnDisplayStateListener mDisplayStateListener;

	private final AtomicInteger mBackColor;
	/**
	 * Counts invalidate() calls; the loop redraws whenever this differs from the count it last
	 * drew with, so several calls between frames cause only one redraw.
	 */
	private final AtomicInteger mInvalidateCount;
	/**
	 * Holds the pending one-shot listener; its invalidate flag starts true, so a listener
	 * registered in the middle of a frame waits for the next full frame instead of firing at the
	 * end of the current one.
	 */
	private final AtomicReference<OnFrameCycleOneShotListenerSet> mOnFrameCycleOneShotListenerSet;

	// About 1/60 second per frame
	private final static long INTERVAL_NANO_TIME = 16666666L;

	interface OnDisplayStateListener {
		void onDisplayStateChanged(boolean isDisplayed);
	}

	public TextureViewRenderer(
		final Context context,
		final SurfaceTexture surfaceTexture,
		final int width,
		final int height,
		final int backColor,
		final Layer<CanvasProxy> layer,
		final Iterable<String> sharedOffscreenKeys,
		final OnDisplayStateListener displayStateListener,
		final boolean isDebugMode) {
		mSurfaceTexture = surfaceTexture;
		mWidth = width;
		mHeight = height;
		mSharedOffscreenKeys = sharedOffscreenKeys;
		mDisplayStateListener = displayStateListener;
		mBackColor = new AtomicInteger(backColor);

		final boolean isDebuggable = DebugUtils.isDebuggable(context);
		if (isDebuggable) {
			mDebugLayer = new DebugLayer(isDebugMode);
			// Merges the given layer and the debug layer into a single layer; try-with-resources
			// closes the composer once the merged layer has been detached from it.
			try (final LayerComposer<CanvasProxy> composer = new LayerComposer<>()) {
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

	public void setDebugMode(final boolean isDebugMode) {
		if (mDebugLayer != null) mDebugLayer.setEnabled(isDebugMode);
	}

	public void setBackColor(final int backColor) {
		mBackColor.set(backColor);
	}

	public void invalidate() {
		mInvalidateCount.incrementAndGet();
	}

	/**
	 * Called at the start of each frame; clearing the flag here makes a listener registered before
	 * this point eligible to fire when this frame ends.
	 */
	private void validateOnFrameCycleOneShotListener() {
		final OnFrameCycleOneShotListenerSet listenerSet = mOnFrameCycleOneShotListenerSet.get();
		if (listenerSet != null) listenerSet.invalidate = false;
	}

	void setOnFrameCycleOneShotListener(@NonNull final OnFrameCycleOneShotListener listener) {
		// Replaces any listener that has not fired yet.
		mOnFrameCycleOneShotListenerSet.set(new OnFrameCycleOneShotListenerSet(listener, true));
	}

	/**
	 * Fires the listener at most once, then nulls it so later frames skip it.
	 */
	private void onEndFrame() {
		final OnFrameCycleOneShotListenerSet listenerSet = mOnFrameCycleOneShotListenerSet.get();
		if (listenerSet == null || listenerSet.invalidate || listenerSet.listener == null) {
			return;
		}

		listenerSet.listener.onEndFrame();
		listenerSet.listener = null;
	}

	@Override
	@NonNull
	public Deferred<Void> run(@NonNull final WhenParams params) throws Exception {
		LoiLog.d("Start Loop");
		try {
			run_internal(params);
		} finally {
			LoiLog.d("Stop Loop");
		}
		// Reached only after cancellation; any exception from run_internal propagates instead.
		return Defer.success(null);
	}

	private void run_internal(@NonNull final WhenParams params) throws Exception {
		final Surface surface = new Surface(mSurfaceTexture);
		try (final CanvasHolder canvasHolder = new CanvasHolder(mWidth, mHeight, mSharedOffscreenKeys)) {
			try {
				mLayer.reset(SystemClock.elapsedRealtimeNanos(), canvasHolder);

				final ScaleTranslation scaleTranslation = ScaleTranslation.IDENTITY;
				final Stopwatch loopStopwatch = Stopwatch.startNew();

				boolean isDrawFrameCompleted = false;
				int lastInvalidateCount = mInvalidateCount.get();

				// Reports "not displayed" before any frame is drawn, matching the initial
				// isDrawFrameCompleted value.
				mDisplayStateListener.onDisplayStateChanged(false);

				while (!params.getCancelToken().isCanceled()) {
					// ループの先頭での所得では，以前のフレーム処理中にインバリデート回数が加算された場合
					// isUpdatedまでの間でinvalidate()時の処理更新を逃さない
					final long gameTime = SystemClock.elapsedRealtimeNanos();
					final int invalidateCount = mInvalidateCount.get();
					validateOnFrameCycleOneShotListener();
					try {
						final boolean isUpdated = mLayer.nextFrame(gameTime, canvasHolder, false);
						// Draws only if the layers changed or an invalidate arrived since the last
						// drawn frame, and only if prepareFrame then agrees.
						if ((isUpdated || lastInvalidateCount != invalidateCount)
							&& mLayer.prepareFrame(gameTime, canvasHolder, scaleTranslation)) {
							// If the lock fails, lastInvalidateCount stays unchanged, so a pending
							// invalidate is retried on the next iteration.
							if (canvasHolder.lockCanvas(surface)) {
								try {
									// 背景を描く
									final int backColor = mBackColor.get();
									if (backColor != Color.TRANSPARENT) {
										canvasHolder.getCanvas().drawColor(backColor);
									} else {
										// A transparent back color clears the canvas with CLEAR
										// mode, so no pixels from the previous frame remain.
										canvasHolder.getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
									}

									// コンテンツを描く
									final boolean nextDrawFrameCompleted = mLayer.drawFrame(gameTime, canvasHolder, scaleTranslation);
									// The listener hears only transitions, not every frame.
									if (isDrawFrameCompleted != nextDrawFrameCompleted) {
										LoiLog.d("Frame state changed. "
											+ "isDrawFrameCompleted: " + isDrawFrameCompleted
											+ " -> " + nextDrawFrameCompleted);
										isDrawFrameCompleted = nextDrawFrameCompleted;
										mDisplayStateListener.onDisplayStateChanged(isDrawFrameCompleted);
									}
								} finally {
									// 必ず unlock する
									canvasHolder.unlockCanvas();
								}
								lastInvalidateCount = invalidateCount;
							}
						}
					} catch (final CancellationException e) {
						throw e;
					} catch (final Exception e) {
						LoiLog.w("Render error occurred.", e);
					} finally {
						mLayer.endFrame();
						onEndFrame();
					}
					// Sleeps for the rest of the 1/60 s budget: a frame that took 5 ms sleeps
					// about 11.67 ms, and one that took 20 ms does not sleep.
					final long remainNanoTime = INTERVAL_NANO_TIME - loopStopwatch.elapsedNanoTime();
					if (remainNanoTime > 0) {
						TimeUnit.NANOSECONDS.sleep(remainNanoTime);
					}
					loopStopwatch.restart();
				}
			} finally {
				// Runs even on error or cancellation, so the layers are always invalidated when
				// the loop exits.
				mLayer.invalidate();
			}
		} finally {
			// Released only after the CanvasHolder has closed.
			surface.release();
		}
	}

	interface OnFrameCycleOneShotListener {
		void onEndFrame();
	}

	private final class OnFrameCycleOneShotListenerSet {
		OnFrameCycleOneShotListener listener;
		boolean invalidate;

		OnFrameCycleOneShotListenerSet(@NonNull final OnFrameCycleOneShotListener listener, final boolean invalidate) {
			this.listener = listener;
			this.invalidate = invalidate;
		}
	}
}
