/*
 * Drives a page-flipping display on a TextureView by pairing a FlipPanel, which holds pages,
 * navigation, gestures and listeners, with a TextureViewRenderer that draws that panel into the
 * SurfaceTexture. Most controller calls check the recycled flag and then forward to the panel.
 * Back colour, debug mode and the frame listener also go to the live renderer.
 * onSurfaceTextureAvailable creates a single-thread executor together with the first renderer,
 * each size change builds a replacement on the same executor, and destruction or recycle cancels
 * the renderer and shuts the executor down. Renderer events are posted to the main thread before
 * they reach caller listeners.
 */
package tv.dratenix.rendering.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnTouchListener;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.dratenix.promise.Canceller;
import tv.dratenix.promise.Dispatcher;
import tv.dratenix.promise.FinishCallback;
import tv.dratenix.promise.FinishParams;
import tv.dratenix.promise.Promise;
import tv.dratenix.promise.Promises;
import tv.dratenix.rendering.layers.CanvasProxy;
import tv.dratenix.rendering.layers.EmptyMessageLayer;
import tv.dratenix.rendering.layers.LazyLoadingImageLayer;
import tv.dratenix.rendering.layers.MessageLayer;
import tv.dratenix.rendering.views.FlipPage.MessageLayerFactory;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.CenterAndScale;
import tv.dratenix.utils.ScaleTranslation;

public final class FlipTextureViewController
    implements TextureView.SurfaceTextureListener
    , OnTouchListener
    , FlipViewController<FlipPageSource<CanvasProxy>>
{
    /**
     * Builds a new EmptyMessageLayer on every call, so pages carry no message overlay and this one
     * static factory can be shared by every controller.
     */
    private static final MessageLayerFactory<CanvasProxy> MESSAGE_LAYER_FACTORY
        = new MessageLayerFactory<CanvasProxy>() {
            @Override
            public MessageLayer<CanvasProxy> createMessageLayer(Context context) {
                return new EmptyMessageLayer();
            }
        };

    private final Context mContext;
    /**
     * Renderer for the current texture size; null before the texture is available and after it is
     * destroyed or the controller recycled.
     */
    private TextureViewRenderer mRenderer;
    private final FlipPanel<CanvasProxy> mPanel;
    /**
     * Single thread that runs renderers; it exists only from onSurfaceTextureAvailable until
     * destruction or recycle.
     */
    private ExecutorService mExecutorService;
    /**
     * Set once by recycle and never cleared; afterwards nearly every public method returns early
     * or a neutral value.
     */
    private boolean mRecycled;
    /**
     * Kept here as well as in the renderer, so each new renderer starts with the current colour;
     * mDebugMode works the same way.
     */
    private int mBackColor;
    /**
     * Cancels the task running mRenderer; null whenever no renderer is submitted.
     */
    private Canceller mCanceller;
    private boolean mDebugMode;
    private OnDisplayStateChangedListener mOnDisplayStateChangedListener;
    /**
     * Caller's one-shot listener, cleared by the forwarder after it fires or by recycle.
     */
    private OnFrameCycleListener mFrameCycleOneShotListener;
    private Iterable<String> mSharedOffscreenKeys;

    public FlipTextureViewController(Context context, Iterable<String> sharedOffscreenKeys) {
        mContext = context;
        // The panel is final and outlives every renderer, so page position and listeners survive
        // texture recreation; only recycle frees it.
        mPanel = new FlipPanel<CanvasProxy>(
            context,
            LazyLoadingImageLayer.IMAGE_LAYER_FACTORY,
            FlipTextureViewController.MESSAGE_LAYER_FACTORY
        );
        mBackColor = Color.TRANSPARENT;
        mSharedOffscreenKeys = sharedOffscreenKeys;
    }

    public void recycle() {
        // The flag is set first so that runnables already posted to the main thread by the
        // renderer listeners see it and do nothing.
        mRecycled = true;
        // The renderer is handed mPanel to draw, so it is cancelled and its executor shut down
        // before the panel is recycled.
        stopRenderer();
        mPanel.recycle();
        mOnDisplayStateChangedListener = null;
        mFrameCycleOneShotListener = null;
    }

    @Override
    public void setPageSourceAdapter(FlipPageSourceAdapter<FlipPageSource<CanvasProxy>> pageSourceAdapter) {
        mPanel.setPageSourceAdapter(pageSourceAdapter);
    }

    @Override
    public int getBackColor() {
        return mBackColor;
    }

    @Override
    public void setBackColor(int value) {
        if (mRecycled) return;
        // Equal colours skip the renderer call; with no renderer, the value reaches the next one
        // when it is constructed.
        if (mBackColor == value) return;
        mBackColor = value;
        if (mRenderer != null) {
            mRenderer.setBackColor(value);
        }
    }

    @Override
    public int getPageCount() {
        // After recycle the controller reports an empty document: 0 pages here and -1 as the
        // current index.
        if (mRecycled) return 0;
        return mPanel.getPageCount();
    }

    @Override
    public int getCurrentPageIndex() {
        if (mRecycled) return -1;
        return mPanel.getCurrentPageIndex();
    }

    @Override
    public void setCurrentPageIndex(int index) {
        if (mRecycled) return;
        mPanel.trySetCurrentPageIndex(index);
    }

    @Override
    public void setCurrentPageIndex(int index, boolean animationDesired) {
        if (mRecycled) return;
        mPanel.trySetCurrentPageIndex(index, animationDesired);
    }

    @Override
    public boolean moveNext(boolean animationDesired) {
        // Moves only when a later page exists; with 3 pages and index 2, the test 2 < 2 fails and
        // false is returned without asking the panel to move. Otherwise the result is whatever
        // trySetCurrentPageIndex reports.
        return !mRecycled && mPanel.getCurrentPageIndex() < mPanel.getPageCount() - 1 &&
            mPanel.trySetCurrentPageIndex(mPanel.getCurrentPageIndex() + 1, animationDesired);
    }

    @Override
    public CenterAndScale getCurrentPageZoom(int pageIndex) {
        if (mRecycled) return null;
        return mPanel.getCurrentPageZoom(pageIndex);
    }

    @Override
    public ScaleTranslation getCurrentPageTransform(int pageIndex) {
        if (mRecycled) return null;
        return mPanel.getCurrentPageTransform(pageIndex);
    }

    @Override
    public void feedbackCurrentPage() {
        if (mRecycled) return;
        mPanel.feedbackCurrentPage();
    }

    @Override
    public void setOnCurrentIndexChangingListener(OnCurrentIndexChangingListener value) {
        if (mRecycled) return;
        mPanel.setOnCurrentIndexChangingListener(value);
    }

    @Override
    public void setOnCurrentIndexChangedListener(OnCurrentIndexChangedListener value) {
        if (mRecycled) return;
        mPanel.setOnCurrentIndexChangedListener(value);
    }

    @Override
    public void setOnCurrentPageTransformChangedListener(OnCurrentPageTransformChangedListener value) {
        if (mRecycled) return;
        mPanel.setOnCurrentPageTransformChangedListener(value);
    }

    @Override
    public void setOnSingleTapUpListener(OnSingleTapUpListener value) {
        if (mRecycled) return;
        mPanel.setOnSingleTapUpListener(value);
    }

    @Override
    public void setOnScrollListener(OnScrollListener value) {
        if (mRecycled) return;
        mPanel.setOnScrollListener(value);
    }

    @Override
    public void setOnTouchUpListener(OnTouchUpListener value) {
        if (mRecycled) return;
        mPanel.setOnTouchUpListener(value);
    }

    @Override
    public void setOnDisplayStateChangedListener(OnDisplayStateChangedListener value) {
        if (mRecycled) return;
        // Kept here rather than in the panel because display state comes from the renderer,
        // through mRendererOnDisplayStateListener.
        mOnDisplayStateChangedListener = value;
    }

    @Override
    public void setDocumentFlipTrigger(DocumentFlipTrigger trigger) {
        if (mRecycled) return;
        mPanel.setDocumentFlipTrigger(trigger);
    }

    /**
     * The renderer is handed the controller's forwarder, not the caller's listener. A renderer
     * created after this call is given it in replaceRenderer.
     */
    @Override
    public void setOnFrameCycleOneShotListener(OnFrameCycleListener value) {
        if (mRecycled) return;
        mFrameCycleOneShotListener = value;
        if (mRenderer != null) {
            mRenderer.setOnFrameCycleOneShotListener(mRendererOnFrameCycleOneShotListener);
        }
    }

    @Override
    public void invalidate() {
        // With no renderer there is no texture to redraw, so the request is dropped.
        if (mRecycled) return;
        if (mRenderer != null) {
            mRenderer.invalidate();
        }
    }

    @Override
    public Bundle saveState() throws IOException {
        // Writes page state only; colour, debug mode and listeners are not put in the bundle.
        Bundle result = new Bundle();
        mPanel.saveStateTo(result);
        return result;
    }

    @Override
    public void restoreState(Bundle state) throws IOException {
        mPanel.restoreStateFrom(state);
    }

    private void cancelRenderer() {
        // Cancels only the task; the executor stays alive so a replacement renderer can be
        // submitted on it.
        if (mCanceller != null) {
            mCanceller.cancel();
            mCanceller = null;
        }
        mRenderer = null;
    }

    private void replaceRenderer(TextureViewRenderer renderer) {
        // Attached unconditionally; with no listener waiting, the forwarder finds
        // mFrameCycleOneShotListener null and does nothing.
        renderer.setOnFrameCycleOneShotListener(mRendererOnFrameCycleOneShotListener);
        Promise<Void> startPromise = Promises.when(renderer).finish(new FinishCallback<Void>() {
                @Override
                public void run(FinishParams<Void> finishParams) {
                    // A cancelled run is the normal end when a renderer is replaced or stopped, so
                    // it is not logged.
                    if (finishParams.getCancelToken().isCanceled()) {
                        return;
                    }
                    Exception exception = finishParams.getException();
                    if (exception != null) {
                        // A failed run is only logged; the controller keeps the renderer as
                        // current and makes no attempt to restart it.
                        LoiLog.w("Error", exception);
                    }
                }
            });
        // The new renderer is submitted before the old one is cancelled. Its canceller is held in
        // a local because cancelRenderer nulls both fields; the new pair is stored afterwards.
        Canceller canceller = startPromise.submitOn(mExecutorService);
        cancelRenderer();
        mCanceller = canceller;
        mRenderer = renderer;
    }

    private void stopRenderer() {
        cancelRenderer();
        // shutdown accepts no new work; nulling the field makes the next onSurfaceTextureAvailable
        // build a fresh executor.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (mRecycled) return;
        // The executor is created with the first renderer; size changes reuse it for the texture's
        // whole lifetime.
        mExecutorService = Executors.newSingleThreadExecutor();
        // The renderer takes the current back colour, debug mode and display forwarder when it is
        // constructed, so it matches calls made before the texture existed.
        TextureViewRenderer newRenderer = new TextureViewRenderer(
            mContext,
            surfaceTexture,
            width,
            height,
            mBackColor,
            mPanel,
            mSharedOffscreenKeys,
            mRendererOnDisplayStateListener,
            mDebugMode
        );
        replaceRenderer(newRenderer);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (mRecycled) return;
        // The running renderer is not resized; a new one is built for the new width and height and
        // replaces it on the same executor.
        TextureViewRenderer newRenderer = new TextureViewRenderer(
            mContext,
            surfaceTexture,
            width,
            height,
            mBackColor,
            mPanel,
            mSharedOffscreenKeys,
            mRendererOnDisplayStateListener,
            mDebugMode
        );
        replaceRenderer(newRenderer);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Not guarded by mRecycled, so cleanup still runs after recycle. Returning true lets the
        // TextureView release the SurfaceTexture itself.
        stopRenderer();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // After recycle, touches are reported as not consumed and the panel is never called.
        return !mRecycled && mPanel.onTouch(v, event);
    }

    @Override
    public void setDebugMode(boolean value) {
        if (mRecycled) return;
        mDebugMode = value;
        if (mRenderer != null) {
            mRenderer.setDebugMode(value);
        }
    }

    @Override
    public void setScaleOnly(boolean value) {
        if (mRecycled) return;
        mPanel.setScaleOnly(value);
    }

    @Override
    public void disableQuickScale(boolean value) {
        if (mRecycled) return;
        mPanel.disableQuickScale(value);
    }

    @Override
    public boolean onPreviousDocumentGot() {
        // Short-circuits to false after recycle without calling the panel; onNextDocumentGot does
        // the same.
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

    private TextureViewRenderer.OnDisplayStateListener mRendererOnDisplayStateListener
        = new TextureViewRenderer.OnDisplayStateListener() {
            @Override
            public void onDisplayStateChanged(final boolean isDisplayed) {
                // The renderer may call from another thread, so delivery is posted to the main
                // dispatcher. The recycled check runs at delivery because recycle can happen in
                // between.
                Dispatcher.getMainDispatcher().run(new Runnable() {
                        @Override
                        public void run() {
                            if (mRecycled) return;
                            if (mOnDisplayStateChangedListener != null) {
                                mOnDisplayStateChangedListener.onDisplayStateChanged(isDisplayed);
                            }
                        }
                    });
            }
        };

    // Forwards the renderer's end of frame to the one-shot listener on the main thread, then drops it
    private TextureViewRenderer.OnFrameCycleOneShotListener mRendererOnFrameCycleOneShotListener
        = new TextureViewRenderer.OnFrameCycleOneShotListener() {
            @Override
            public void onEndFrame() {
                Dispatcher.getMainDispatcher().run(new Runnable() {
                        @Override
                        public void run() {
                            // Checked when the runnable runs, not when it is posted, since recycle
                            // may come between the two.
                            if (mRecycled) return;
                            if (mFrameCycleOneShotListener != null) {
                                mFrameCycleOneShotListener.onEndFrame();
                                mFrameCycleOneShotListener = null;
                            }
                        }
                    });
            }
        };
}
