/*
 * Drives a page-flipping display on a SurfaceView by pairing a FlipPanel, which holds pages,
 * navigation, gestures and listeners, with a SurfaceViewRenderer that draws that panel onto the
 * surface. Most controller calls check the recycled flag and then forward to the panel. Back
 * colour, debug mode and the frame listener are also pushed to the live renderer. The surface
 * callbacks govern the renderer's life: surfaceCreated makes a single-thread executor, each
 * surfaceChanged builds a new renderer for the new size and runs it on that executor, and
 * surfaceDestroyed or recycle cancels it and shuts the executor down. Renderer events are posted
 * back to the main thread before they reach caller listeners.
 */
package tv.dratenix.rendering.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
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
import tv.dratenix.utils.CenterAndScale;
import tv.dratenix.utils.ScaleTranslation;

public final class FlipSurfaceViewController
    implements SurfaceHolder.Callback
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
     * Renderer for the current surface size; null before the first surfaceChanged and after the
     * surface is destroyed or the controller recycled.
     */
    private SurfaceViewRenderer mRenderer;
    private final FlipPanel<CanvasProxy> mPanel;
    /**
     * Single thread that runs renderers; it exists only between surfaceCreated and
     * surfaceDestroyed or recycle.
     */
    private ExecutorService mExecutorService;
    /**
     * Set once by recycle and never cleared; afterwards nearly every public method returns early
     * or a neutral value.
     */
    private boolean mRecycled;
    /**
     * Kept here as well as in the renderer, so each renderer built in surfaceChanged starts with
     * the current colour; mDebugMode works the same way.
     */
    private int mBackColor;
    /**
     * Cancels the task running mRenderer; null whenever no renderer is submitted.
     */
    private Canceller mCanceller;
    private boolean mDebugMode;
    private OnDisplayStateChangedListener mOnDisplayStateChangedListener;
    /**
     * Caller's one-shot listener, cleared by the forwarder once it has fired.
     */
    private OnFrameCycleListener mFrameCycleOneShotListener;
    private Iterable<String> mSharedOffscreenKeys;

    public FlipSurfaceViewController(Context context, Iterable<String> sharedOffscreenKeys) {
        mContext = context;
        // The panel is final and outlives every renderer, so page position and listeners survive
        // surface recreation; only recycle frees it.
        mPanel = new FlipPanel<CanvasProxy>(
            context,
            LazyLoadingImageLayer.IMAGE_LAYER_FACTORY,
            FlipSurfaceViewController.MESSAGE_LAYER_FACTORY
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
        // when surfaceChanged builds it.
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
        // Moves only when a later page exists; with 5 pages and index 4, the test 4 < 4 fails and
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
     * created after this call is given it in surfaceChanged.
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
        // With no renderer there is no surface to redraw, so the request is dropped.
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

    private void replaceRenderer(SurfaceViewRenderer renderer) {
        // Wraps the renderer in a promise whose finish callback is empty, so its completion leaves
        // the controller's state unchanged.
        Promise<Void> startPromise = Promises.when(renderer).finish(new FinishCallback<Void>() {
                @Override
                public void run(FinishParams<Void> finishParams) {}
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
        // shutdown accepts no new work; nulling the field makes the next surfaceCreated build a
        // fresh executor.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (mRecycled) return;
        // One executor per surface lifetime; every renderer that surfaceChanged makes for this
        // surface runs on it.
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (mRecycled) return;
        // A new renderer is built on every size or format change. It takes the current back
        // colour, debug mode and display forwarder when it is constructed.
        SurfaceViewRenderer newRenderer = new SurfaceViewRenderer(
            mContext,
            surfaceHolder,
            width,
            height,
            mBackColor,
            mPanel,
            mSharedOffscreenKeys,
            mRendererOnDisplayStateListener,
            mDebugMode
        );
        // The forwarder is attached only while a one-shot listener is waiting; otherwise
        // setOnFrameCycleOneShotListener attaches it later.
        if (mFrameCycleOneShotListener != null) {
            newRenderer.setOnFrameCycleOneShotListener(mRendererOnFrameCycleOneShotListener);
        }
        replaceRenderer(newRenderer);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Not guarded by mRecycled, so cleanup still runs when the surface goes away after
        // recycle.
        stopRenderer();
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

    private SurfaceViewRenderer.OnDisplayStateListener mRendererOnDisplayStateListener
        = new SurfaceViewRenderer.OnDisplayStateListener() {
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
    private SurfaceViewRenderer.OnFrameCycleOneShotListener mRendererOnFrameCycleOneShotListener
        = new SurfaceViewRenderer.OnFrameCycleOneShotListener() {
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
