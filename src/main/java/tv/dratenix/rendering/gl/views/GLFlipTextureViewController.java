/*
 * Drives a page-flipping display on an Android TextureView, drawing it with a GL renderer that
 * runs on a background thread. A FlipPanel is the first layer in a DynamicLayerList; paging, touch
 * and most listener calls are forwarded to that panel. Look settings (back color, padding, crop,
 * debug) are kept here and also pushed to the current GLTextureViewRenderer when one exists. Each
 * surface-available or size-change callback builds a new renderer from those settings and submits
 * it through Promises onto a single-thread executor, cancelling the previous one; surface
 * destruction or recycle() cancels it and shuts the executor down.
 */
package tv.dratenix.rendering.gl.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.TextureView;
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

public final class GLFlipTextureViewController
  implements
    TextureView.SurfaceTextureListener,
    View.OnTouchListener,
    View.OnGenericMotionListener,
    FlipViewController<FlipPageSource<GLSprite>> {

  private final Context mContext;
  /**
   * Holds the panel plus any layers added later; the same list is handed to every renderer and is
   * what saveState and restoreState go through.
   */
  private final DynamicLayerList<GLSprite> mLayerList;
  private final FlipPanel<GLSprite> mPanel;

  /**
   * Fixed at construction and passed to every renderer built afterwards.
   */
  private boolean mMultiSampling;

  private int mBackColor;
  /**
   * Starts as an empty Rect; the stored reference is what each new renderer receives.
   */
  private Rect mContentPadding;
  private boolean mCropToContentPadding;
  private GLTextureViewRenderer mRenderer;
  private boolean mDebugMode;

  private OnDisplayStateChangedListener mOnDisplayStateChangedListener;
  /**
   * Caller's listener for the next frame end only; the renderer-side wrapper clears it after one
   * delivery.
   */
  private OnFrameCycleListener mFrameCycleOneShotListener;

  /**
   * Set by recycle() and never cleared, so most public calls return early or give neutral values
   * from then on.
   */
  private boolean mRecycled;

  public GLFlipTextureViewController(Context context, final ErrorStringer errorStringer) {
    this(context, errorStringer, false);
  }

  public GLFlipTextureViewController(Context context, final ErrorStringer errorStringer, boolean multiSampling) {
    mContext = context;

    // Each call builds a new GLMessageLayer sharing the constructor's errorStringer.
    final FlipPage.MessageLayerFactory<GLSprite> messageLayerFactory =
        new FlipPage.MessageLayerFactory<GLSprite>() {

          @Override
          public MessageLayer<GLSprite> createMessageLayer(Context context) {
            return new GLMessageLayer(context, errorStringer);
          }
        };

    mPanel = new FlipPanel<>(context, LazyLoadingImageLayer.GL_IMAGE_LAYER_FACTORY, messageLayerFactory);
    mLayerList = new DynamicLayerList<>();
    // The panel goes in before any addLayer call, so added layers always follow it in the list.
    mLayerList.addLayer(mPanel);

    mMultiSampling = multiSampling;

    mBackColor = 0;
    mContentPadding = new Rect();
  }

  /**
   * The flag is set first so that main-thread runnables already queued by renderer callbacks bail
   * out; the renderer and executor are stopped before the layer list they draw is recycled.
   */
  public void recycle() {
    mRecycled = true;
    stopRenderer();
    mLayerList.recycle();
    mOnDisplayStateChangedListener = null;
    mFrameCycleOneShotListener = null;
  }

  public void addLayer(Layer<GLSprite> layer) { mLayerList.addLayer(layer); }
  public void removeLayer(Layer<GLSprite> layer) { mLayerList.removeLayer(layer); }

  @Override
  public void setPageSourceAdapter(FlipPageSourceAdapter<FlipPageSource<GLSprite>> adapter) {
    mPanel.setPageSourceAdapter(adapter);
  }

  public Rect getContentPadding() { return mContentPadding; }

  /**
   * The value is stored even with no renderer, so the next renderer built on a surface callback
   * picks it up.
   */
  public void setContentPadding(Rect contentPadding) {
    if (mRecycled) return;

    mContentPadding = contentPadding;

    if (mRenderer != null) {
      mRenderer.setContentPadding(mContentPadding);
    }
  }

  public boolean isCropToContentPadding() { return mCropToContentPadding; }

  public void setCropToContentPadding(boolean cropToContentPadding) {
    if (mRecycled) return;

    mCropToContentPadding = cropToContentPadding;

    if (mRenderer != null) {
      mRenderer.setCropToContentPadding(mCropToContentPadding);
    }
  }

  @Override
  public int getBackColor() { return mBackColor; }

  @Override
  public void setBackColor(int backColor) {
    if (mRecycled) return;
    // An unchanged color returns early, so no renderer update happens.
    if (mBackColor == backColor) return;

    mBackColor = backColor;

    if (mRenderer != null) {
      mRenderer.setBackColor(mBackColor);
    }
  }

  @Override
  public int getPageCount() {
    if (mRecycled) return 0;
    return mPanel.getPageCount();
  }

  @Override
  public int getCurrentPageIndex() {
    // Returns -1 once recycled, rather than a valid index.
    if (mRecycled) return -1;
    return mPanel.getCurrentPageIndex();
  }

  @Override
  public boolean moveNext(boolean smooth) {
    // With 5 pages and current index 4, 4 >= 4 fails the move; at index 2 it asks the panel for
    // index 3 and returns whatever that attempt reports.
    if (mRecycled
        || mPanel.getCurrentPageIndex() >= mPanel.getPageCount() - 1
        || !mPanel.trySetCurrentPageIndex(mPanel.getCurrentPageIndex() + 1, smooth)) {
      return false;
    }
    return true;
  }

  @Override
  public void setCurrentPageIndex(int index) {
    if (mRecycled) return;
    mPanel.trySetCurrentPageIndex(index);
  }

  @Override
  public void setCurrentPageIndex(int index, boolean smooth) {
    if (mRecycled) return;
    mPanel.trySetCurrentPageIndex(index, smooth);
  }

  @Override
  public CenterAndScale getCurrentPageZoom(int targetWidth) {
    // Null once recycled, so callers must handle a missing zoom.
    if (mRecycled) return null;
    return mPanel.getCurrentPageZoom(targetWidth);
  }

  @Override
  public ScaleTranslation getCurrentPageTransform(int targetWidth) {
    if (mRecycled) return null;
    return mPanel.getCurrentPageTransform(targetWidth);
  }

  @Override
  public void feedbackCurrentPage() {
    if (mRecycled) return;
    mPanel.feedbackCurrentPage();
  }

  @Override
  public void setOnCurrentIndexChangingListener(OnCurrentIndexChangingListener listener) {
    if (mRecycled) return;
    mPanel.setOnCurrentIndexChangingListener(listener);
  }
  
  @Override
  public void setOnCurrentIndexChangedListener(OnCurrentIndexChangedListener listener) {
    if (mRecycled) return;
    mPanel.setOnCurrentIndexChangedListener(listener);
  }

  @Override
  public void setOnCurrentPageTransformChangedListener(OnCurrentPageTransformChangedListener listener) {
    if (mRecycled) return;
    mPanel.setOnCurrentPageTransformChangedListener(listener);
  }

  @Override
  public void setOnSingleTapUpListener(OnSingleTapUpListener listener) {
    if (mRecycled) return;
    mPanel.setOnSingleTapUpListener(listener);
  }

  @Override
  public void setOnScrollListener(OnScrollListener listener) {
    if (mRecycled) return;
    mPanel.setOnScrollListener(listener);
  }

  @Override
  public void setOnTouchUpListener(OnTouchUpListener listener) {
    if (mRecycled) return;
    mPanel.setOnTouchUpListener(listener);
  }

  @Override
  public void setOnDisplayStateChangedListener(OnDisplayStateChangedListener listener) {
    if (mRecycled) return;
    mOnDisplayStateChangedListener = listener;
  }

  @Override
  public void setDocumentFlipTrigger(DocumentFlipTrigger trigger) {
    if (mRecycled) return;
    mPanel.setDocumentFlipTrigger(trigger);
  }

  @Override
  public void setOnFrameCycleOneShotListener(@Nullable OnFrameCycleListener listener) {
    if (mRecycled) return;
    // The renderer is re-armed with the internal wrapper, not the caller's listener, so delivery
    // is posted to the main thread; a null listener still re-arms it, and the wrapper then does
    // nothing.
    mFrameCycleOneShotListener = listener;
    if (mRenderer != null) {
      mRenderer.setOnFrameCycleOneShotListener(mRendererOnFrameCycleOneShotListener);
    }
  }

  @Override
  public void invalidate() {
    if (mRecycled || mRenderer == null) return;
    mRenderer.invalidate();
  }

  /**
   * Unlike most members this does not check the recycled flag and always delegates to the layer
   * list.
   */
  @Override
  public Bundle saveState() throws IOException {
    Bundle savedInstanceState = new Bundle();

    mLayerList.saveStateTo(savedInstanceState);

    return savedInstanceState;
  }

  @Override
  public void restoreState(Bundle savedInstanceState) throws IOException {
    mLayerList.restoreStateFrom(savedInstanceState);
  }

  private Canceller mCanceller;
  private ExecutorService mExecutorService;

  /**
   * Only the promise and renderer reference are dropped; the executor stays alive so a size-change
   * callback can submit a replacement on it.
   */
  private void cancelRenderer() {
    if (mCanceller != null) {
      mCanceller.cancel();
      mCanceller = null;
    }

    mRenderer = null;
  }

  private void replaceRenderer(GLTextureViewRenderer renderer) {
    // The wrapper is attached before submission so a frame ending right after start is still
    // reported.
    renderer.setOnFrameCycleOneShotListener(mRendererOnFrameCycleOneShotListener);
    // The renderer runs as a promise on the executor; the finish callback ignores cancellation and
    // only logs an error when one occurred.
    Canceller canceller =
        Promises
            .when(renderer)
            .finish(
                new FinishCallback<Void>() {

                  @Override
                  public void run(FinishParams<Void> params) {
                    if (params.getCancelToken().isCanceled()) return;

                    Exception error = params.getException();
                    if (error != null) {
                      LoiLog.w("Error", error);
                      return;
                    }
                  }
                })
            .submitOn(mExecutorService);

    // The old renderer is cancelled after the new one is submitted; cancelRenderer also nulls
    // mRenderer, so the new fields must be assigned after it.
    cancelRenderer();
    mCanceller = canceller;
    mRenderer = renderer;
  }

  /**
   * After this no renderer is running, and a later surface-available callback creates a fresh
   * executor.
   */
  private void stopRenderer() {
    cancelRenderer();

    if (mExecutorService != null) {
      mExecutorService.shutdown();
      mExecutorService = null;
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    if (mRecycled) return;

    // The executor is created here only; size changes reuse it, and destruction shuts it down.
    mExecutorService = Executors.newSingleThreadExecutor();

    GLTextureViewRenderer renderer =
        new GLTextureViewRenderer(
            mContext, surfaceTexture, width, height, mBackColor, mContentPadding, mCropToContentPadding, mLayerList,
            mRendererOnDisplayStateListener, mMultiSampling, mDebugMode);

    replaceRenderer(renderer);
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    if (mRecycled) return;

    // A size change rebuilds the whole renderer with the new dimensions instead of resizing the
    // current one.
    GLTextureViewRenderer renderer =
        new GLTextureViewRenderer(
            mContext, surfaceTexture, width, height, mBackColor, mContentPadding, mCropToContentPadding, mLayerList,
            mRendererOnDisplayStateListener, mMultiSampling, mDebugMode);

    replaceRenderer(renderer);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    stopRenderer();

    // Returning true tells the TextureView it may release the SurfaceTexture itself once this
    // returns.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) { /* 何もしない */ }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Returns false after recycle so the event is left unconsumed for other handlers.
    if (mRecycled) return false;
    return mPanel.onTouch(view, event);
  }

  @Override
  public boolean onGenericMotion(View view, MotionEvent event) {
    if (mRecycled) return false;
    return mPanel.onGenericMotion(view, event);
  }

  @Override
  public void setDebugMode(boolean debugMode) {
    if (mRecycled) return;
    mDebugMode = debugMode;
    if (mRenderer == null) return;
    mRenderer.setDebugMode(debugMode);
  }

  @Override
  public void setScaleOnly(boolean scaleOnly) {
    if (mRecycled) return;
    mPanel.setScaleOnly(scaleOnly);
  }

  @Override
  public void disableQuickScale(boolean disabled) {
    if (mRecycled) return;
    mPanel.disableQuickScale(disabled);
  }

  @Override
  public boolean onPreviousDocumentGot() {
    // Short-circuits so the panel is not touched once recycled.
    return !mRecycled && mPanel.tryToSetPrevDocTopPage();
  }

  @Override
  public void onFlipToPreviousDocument() {
    if (mRecycled) return;
    mPanel.tryToFlipToPreviousDocument();
  }

  @Override
  public boolean onNextDocumentGot() {
    return !mRecycled && mPanel.tryToSetNextDocTopPage();
  }

  @Override
  public void onFlipToNextDocument() {
    if (mRecycled) return;
    mPanel.tryToFlipToNextDocument();
  }

  /**
   * Renderer callbacks are posted to the main dispatcher, and the recycled flag is checked when
   * the runnable runs, since recycle() may happen between posting and running.
   */
  private GLTextureViewRenderer.OnDisplayStateListener mRendererOnDisplayStateListener =
      new GLTextureViewRenderer.OnDisplayStateListener() {

        @Override
        public void onDisplayStateChanged(final boolean display) {
          Dispatcher.getMainDispatcher()
              .run(
                  new Runnable() {

                    @Override
                    public void run() {
                      if (mRecycled) return;
                      if (mOnDisplayStateChangedListener != null) {
                        mOnDisplayStateChangedListener.onDisplayStateChanged(display);
                      }
                    }
                  });
        }
      };

  private GLTextureViewRenderer.OnFrameCycleOneShotListener mRendererOnFrameCycleOneShotListener =
      new GLTextureViewRenderer.OnFrameCycleOneShotListener() {

        @Override
        public void onEndFrame() {
          Dispatcher.getMainDispatcher()
              .run(
                  new Runnable() {

                    @Override
                    public void run() {
                      if (mRecycled) return;
                      if (mFrameCycleOneShotListener != null) {
                        mFrameCycleOneShotListener.onEndFrame();
                        // Clearing after the call makes it fire once;
                        // setOnFrameCycleOneShotListener must be called again for the next frame.
                        mFrameCycleOneShotListener = null;
                      }
                    }
                  });
        }
      };
}
