/*
 * Connects an Android SurfaceView to a GL renderer that draws a list of layers, with a flip-page
 * panel as the list's first entry. The surface callbacks drive the threading: surfaceCreated makes
 * a single-thread executor, surfaceChanged builds a renderer for the new size and runs it there
 * while cancelling the previous one, and surfaceDestroyed cancels it and shuts the executor down.
 * Settings such as back color, padding, crop and debug mode are stored here and also pushed to the
 * live renderer, so a later renderer starts with them. Paging, touch and most listener calls go to
 * the panel. After recycle, most public methods do nothing or return 0, -1, false or null, and
 * renderer callbacks posted to the main thread check that flag again.
 */
package tv.dratenix.rendering.gl.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.dratenix.promise.Canceller;
import tv.dratenix.promise.Dispatcher;
import tv.dratenix.promise.FinishCallback;
import tv.dratenix.promise.FinishParams;
import tv.dratenix.promise.Promises;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.layers.GLMessageLayer;
import tv.dratenix.rendering.layers.DynamicLayerList;
import tv.dratenix.rendering.layers.ErrorStringer;
import tv.dratenix.rendering.layers.Layer;
import tv.dratenix.rendering.layers.LazyLoadingImageLayer;
import tv.dratenix.rendering.layers.MessageLayer;
import tv.dratenix.rendering.views.FlipPage;
import tv.dratenix.rendering.views.FlipPageSource;
import tv.dratenix.rendering.views.FlipPageSourceAdapter;
import tv.dratenix.rendering.views.FlipPanel;
import tv.dratenix.rendering.views.FlipViewController;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.CenterAndScale;
import tv.dratenix.utils.ScaleTranslation;

/**
 * GLSurfaceViewコントローラ
 */
public final class GLFlipSurfaceViewController implements
		SurfaceHolder.Callback,
		View.OnTouchListener,
		FlipViewController<FlipPageSource<GLSprite>> {

	private final DynamicLayerList<GLSprite> mLayerList;
	private final FlipPanel<GLSprite> mPanel;
	private final Context mContext;

	/**
	 * One-way flag set by recycle.
	 */
	private boolean mRecycled;

	/**
	 * Exists from surfaceCreated until stopRenderer.
	 */
	private ExecutorService mExecutorService;
	private GLSurfaceViewRenderer mRenderer;
	/**
	 * Cancels the run of the current mRenderer; both are set and cleared together.
	 */
	private Canceller mCanceller;

	private int mBackColor;
	private Rect mContentPadding;
	private boolean mCropToContentPadding;
	private boolean mMultisampling;
	private boolean mDebugMode;

	private OnDisplayStateChangedListener mOnDisplayStateChangedListener;
	/**
	 * Fired once and then cleared by the relay listener near the end of this class.
	 */
	private OnFrameCycleListener mFrameCycleOneShotListener;

	public GLFlipSurfaceViewController(Context context, final ErrorStringer errorStringer) {
		// Multisampling is off for this constructor.
		this(context, errorStringer, false);
	}

	public GLFlipSurfaceViewController(Context context, final ErrorStringer errorStringer, boolean multisampling) {
		
		mContext = context;

		// Lets the panel build GL message layers that turn errors into text with the given
		// ErrorStringer.
		FlipPage.MessageLayerFactory<GLSprite> messageLayerFactory = new FlipPage.MessageLayerFactory<GLSprite>() {
			@Override
			public MessageLayer<GLSprite> createMessageLayer(Context context) {
				return new GLMessageLayer(context, errorStringer);
			}
		};
		mPanel = new FlipPanel<>(context, LazyLoadingImageLayer.GL_IMAGE_LAYER_FACTORY,
				messageLayerFactory);
		mLayerList = new DynamicLayerList<>();
		mLayerList.addLayer(mPanel);

		mMultisampling = multisampling;
		// Default background is transparent until setBackColor changes it.
		mBackColor = Color.TRANSPARENT;
		mContentPadding = new Rect();
	}

	public void recycle() {
		// Set first so main-thread callbacks already queued see it and do nothing.
		mRecycled = true;

		// The renderer is cancelled and its executor shut down before the layers it draws are
		// recycled.
		stopRenderer();
		mLayerList.recycle();

		mOnDisplayStateChangedListener = null;
		mFrameCycleOneShotListener = null;
	}

	public void addLayer(Layer<GLSprite> layer) {
		mLayerList.addLayer(layer);
	}

	public void removeLayer(Layer<GLSprite> layer) {
		mLayerList.removeLayer(layer);
	}

	@Override
	public void setPageSourceAdapter(FlipPageSourceAdapter<FlipPageSource<GLSprite>> adapter) {
		mPanel.setPageSourceAdapter(adapter);
	}
	
	public Rect getContentPadding() {
		// Returns the stored Rect itself, the same object passed to setContentPadding.
		return mContentPadding;
	}

	public void setContentPadding(Rect contentPadding) {
		if (mRecycled) {
			return;
		}

		// Stored even with no renderer, so the next renderer built in surfaceChanged uses it.
		mContentPadding = contentPadding;
		if (mRenderer != null) {
			mRenderer.setContentPadding(contentPadding);
		}
	}
	
	public boolean isCropToContentPadding() {
		return mCropToContentPadding;
	}

	public void setCropToContentPadding(boolean cropToContentPadding) {
		if (mRecycled) {
			return;
		}

		mCropToContentPadding = cropToContentPadding;
		if (mRenderer != null) {
			mRenderer.setCropToContentPadding(cropToContentPadding);
		}
	}
	
	@Override
	public int getBackColor() {
		return mBackColor;
	}

	@Override
	public void setBackColor(int backColor) {
		if (mRecycled) {
			return;
		}
		// An unchanged color is not pushed to the renderer again.
		if (mBackColor == backColor) {
			return;
		}
		mBackColor = backColor;
		if (mRenderer != null) {
			mRenderer.setBackColor(backColor);
		}
	}

	@Override
	public int getPageCount() {
		if (mRecycled) {
			return 0;
		}
		return mPanel.getPageCount();
	}

	@Override
	public int getCurrentPageIndex() {
		if (mRecycled) {
			return -1;
		}
		return mPanel.getCurrentPageIndex();
	}

	@Override
	public boolean moveNext(boolean animated) {
		if (mRecycled) {
			return false;
		}
		// With 5 pages, index 4 is the last: 4 >= 5 - 1, so this returns false without asking the
		// panel.
		if (mPanel.getCurrentPageIndex() >= mPanel.getPageCount() - 1) {
			return false;
		}
		// The panel may refuse the move, and then this returns false.
		if (!mPanel.trySetCurrentPageIndex(mPanel.getCurrentPageIndex() + 1, animated)) {
			return false;
		}
		return true;
	}

	@Override
	public void setCurrentPageIndex(int index) {
		if (mRecycled) {
			return;
		}
		// The panel's result is ignored here, unlike in moveNext.
		mPanel.trySetCurrentPageIndex(index);
	}

	@Override
	public void setCurrentPageIndex(int index, boolean animated) {
		if (mRecycled) {
			return;
		}
		mPanel.trySetCurrentPageIndex(index, animated);
	}
	
	@Override
	public CenterAndScale getCurrentPageZoom(int index) {
		if (mRecycled) {
			// Callers get null after recycle and must handle it.
			return null;
		}
		return mPanel.getCurrentPageZoom(index);
	}

	@Override
	public ScaleTranslation getCurrentPageTransform(int index) {
		if (mRecycled) {
			return null;
		}
		return mPanel.getCurrentPageTransform(index);
	}

	@Override
	public void feedbackCurrentPage() {
		if (mRecycled) {
			return;
		}
		mPanel.feedbackCurrentPage();
	}

	@Override
	public void setOnCurrentIndexChangingListener(OnCurrentIndexChangingListener listener) {
		if (mRecycled) {
			return;
		}
		mPanel.setOnCurrentIndexChangingListener(listener);
	}

	@Override
	public void setOnCurrentIndexChangedListener(OnCurrentIndexChangedListener listener) {
		if (mRecycled) {
			return;
		}
		mPanel.setOnCurrentIndexChangedListener(listener);
	}

	@Override
	public void setOnCurrentPageTransformChangedListener(OnCurrentPageTransformChangedListener listener) {
		if (mRecycled) {
			return;
		}
		mPanel.setOnCurrentPageTransformChangedListener(listener);
	}

	@Override
	public void setOnSingleTapUpListener(OnSingleTapUpListener listener) {
		if (mRecycled) {
			return;
		}
		mPanel.setOnSingleTapUpListener(listener);
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		if (mRecycled) {
			return;
		}
		mPanel.setOnScrollListener(listener);
	}

	@Override
	public void setOnTouchUpListener(OnTouchUpListener listener) {
		if (mRecycled) {
			return;
		}
		mPanel.setOnTouchUpListener(listener);
	}

	@Override
	public void setOnDisplayStateChangedListener(OnDisplayStateChangedListener listener) {
		if (mRecycled) {
			return;
		}
		mOnDisplayStateChangedListener = listener;
	}

	@Override
	public void setDocumentFlipTrigger(DocumentFlipTrigger trigger) {
		if (mRecycled) {
			return;
		}
		mPanel.setDocumentFlipTrigger(trigger);
	}

	@Override
	public void setOnFrameCycleOneShotListener(OnFrameCycleListener listener) {
		if (mRecycled) {
			return;
		}
		// Only the caller's listener is stored; the renderer is given the internal relay, which
		// calls it on the main thread.
		mFrameCycleOneShotListener = listener;
		if (mRenderer != null) {
			mRenderer.setOnFrameCycleOneShotListener(mRendererOnFrameCycleOneShotListener);
		}
	}

	@Override
	public void invalidate() {
		if (mRecycled) {
			return;
		}
		// With no surface there is no renderer, so nothing is redrawn.
		if (mRenderer == null) {
			return;
		}
		mRenderer.invalidate();
	}

	@Override
	public Bundle saveState() throws IOException {
		// State comes only from the layer list, not the renderer, so saving does not need a
		// surface.
		Bundle bundle = new Bundle();
		mLayerList.saveStateTo(bundle);
		return bundle;
	}

	@Override
	public void restoreState(Bundle bundle) throws IOException {
		mLayerList.restoreStateFrom(bundle);
	}

	/**
	 * Drops the renderer reference even when no canceller is held.
	 */
	private void cancelRenderer() {
		if (mCanceller != null) {
			mCanceller.cancel();
			mCanceller = null;
		}
		mRenderer = null;
	}

	private void replaceRenderer(GLSurfaceViewRenderer nextRenderer) {

		// Runs the new renderer on the executor; a cancelled run returns quietly and any other
		// exception is only logged as a warning.
		Canceller canceller = Promises.when(nextRenderer)
				.finish(new FinishCallback<Void>() {
					@Override
					public void run(FinishParams<Void> params) {

						if (params.getCancelToken().isCanceled()) {
							return;
						}

						Exception e = params.getException();
						if (e != null) {
							LoiLog.w("Error", e);
						}
					}
				})
				.submitOn(mExecutorService);

		// The single-thread executor runs the new task only after the previous one ends, so the
		// old renderer is cancelled right after the new one is queued.
		cancelRenderer();

		mCanceller = canceller;
		mRenderer = nextRenderer;
	}

	private void stopRenderer() {
		cancelRenderer();

		// スレッド終了
		if (mExecutorService != null) {
			// shutdown accepts no new tasks but does not interrupt one that is running; a new
			// executor comes from the next surfaceCreated.
			mExecutorService.shutdown();
			mExecutorService = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		if (mRecycled) {
			return;
		}

		// スレッド用意
		mExecutorService = Executors.newSingleThreadExecutor();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mRecycled) {
			return;
		}

		// Built from the stored settings, so values set while no renderer existed take effect
		// here.
		replaceRenderer(new GLSurfaceViewRenderer(mContext,
				holder, width, height,
				mBackColor, mContentPadding, mCropToContentPadding,
				mLayerList, mRendererOnDisplayStateListener,
				mMultisampling, mDebugMode));
		// Reattaches the relay when the caller's one-shot listener has not fired yet.
		if (mFrameCycleOneShotListener != null) {
			mRenderer.setOnFrameCycleOneShotListener(mRendererOnFrameCycleOneShotListener);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// No recycled check: after recycle both fields are already null and this does nothing.
		stopRenderer();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mRecycled) {
			return false;
		}
		return mPanel.onTouch(v, event);
	}

	@Override
	public void setDebugMode(boolean debugMode) {
		if (mRecycled) {
			return;
		}

		mDebugMode = debugMode;
		if (mRenderer != null) {
			mRenderer.setDebugMode(debugMode);
		}
	}

	@Override
	public void setScaleOnly(boolean scaleOnly) {
		if (mRecycled) {
			return;
		}
		mPanel.setScaleOnly(scaleOnly);
	}

	@Override
	public void disableQuickScale(boolean disableQuickScale) {
		if (mRecycled) {
			return;
		}
		mPanel.disableQuickScale(disableQuickScale);
	}

	private final GLSurfaceViewRenderer.OnDisplayStateListener mRendererOnDisplayStateListener = new GLSurfaceViewRenderer.OnDisplayStateListener() {

		@Override
		public void onDisplayStateChanged(final boolean isDisplayed) {
			// The renderer's callback is posted to the main dispatcher, so the caller's listener
			// runs there.
			Dispatcher.getMainDispatcher().run(new Runnable() {
				@Override
				public void run() {
					// The flag is checked again when the post runs, since recycle may have
					// happened after it was queued.
					if (mRecycled) {
						return;
					}
					if (mOnDisplayStateChangedListener != null) {
						mOnDisplayStateChangedListener.onDisplayStateChanged(isDisplayed);
					}
				}
			});
		}
	};

	private final GLSurfaceViewRenderer.OnFrameCycleOneShotListener mRendererOnFrameCycleOneShotListener = new GLSurfaceViewRenderer.OnFrameCycleOneShotListener() {
		@Override
		public void onEndFrame() {
			Dispatcher.getMainDispatcher().run(new Runnable() {
				@Override
				public void run() {
					if (mRecycled) {
						return;
					}
					if (mFrameCycleOneShotListener != null) {
						mFrameCycleOneShotListener.onEndFrame();
						// Cleared after one call, so each setOnFrameCycleOneShotListener yields at
						// most one callback.
						mFrameCycleOneShotListener = null;
					}
				}
			});
		}
	};

	@Override
	public boolean onPreviousDocumentGot() {
		if (mRecycled) {
			return false;
		}
		// Returns the panel's answer for moving to the previous document's top page, or false
		// after recycle.
		return mPanel.tryToSetPrevDocTopPage();
	}

	@Override
	public void onFlipToPreviousDocument() {
		if (mRecycled) {
			return;
		}
		mPanel.tryToFlipToPreviousDocument();
	}

	@Override
	public boolean onNextDocumentGot() {
		if (mRecycled) {
			return false;
		}
		return mPanel.tryToSetNextDocTopPage();
	}

	@Override
	public void onFlipToNextDocument() {
		if (mRecycled) {
			return;
		}
		mPanel.tryToFlipToNextDocument();
	}
}
