/*
 * Renders a horizontal strip of pages as one layer and turns drag, fling and pinch gestures into
 * page flips. Each gesture goes first to the current page, and whatever the page does not consume
 * drives the Accumulator. The Accumulator turns finger movement into a target strip offset and, on
 * release, into a target index. Targets reach RunnerState as LayerTransition objects, and each
 * frame RunnerState eases the shared offset toward the latest one under its lock. On each frame,
 * onNextFrame syncs the pager's page sets, then onPrepareFrame and onDrawFrame draw the current
 * page plus the one neighbour the offset exposes, and onEndFrame closes all three.
 */
package tv.dratenix.rendering.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.promise.Dispatcher;
import tv.dratenix.rendering.layers.BaseLayer;
import tv.dratenix.rendering.layers.Layer;
import tv.dratenix.rendering.layers.LazyLoadingImageLayer;
import tv.dratenix.rendering.layers.RenderContext;
import tv.dratenix.rendering.layers.UILayer;
import tv.dratenix.rendering.utils.ClientRect;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.CenterAndScale;
import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

public final class FlipPanel<TRenderContext extends RenderContext> extends BaseLayer<TRenderContext> implements View.OnTouchListener, View.OnGenericMotionListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {
  private static final String CURRENT_PAGE_ID_TAG = "current_page_id";
  private static final String CURRENT_PAGE_STATE_TAG = "current_page_state";
  /**
   * Gap in pixels between adjacent pages, so each page takes clientWidth + 1 of the strip and page
   * i is aligned at offset -i * (clientWidth + 1).
   */
  private static final float PAGE_MARGIN = 1.0f;
  
  private final FlipSettings mSettings = new FlipSettings();
  private final GestureDetector mGestureDetector;
  private final ScaleGestureDetector mScaleGestureDetector;
  private final FlipPager<TRenderContext> mPager;
  /**
   * The Accumulator holds gesture-time state and mRunnerState holds the animated offset; they
   * exchange only LayerState snapshots and LayerTransition targets.
   */
  private final Accumulator mAccumulator;
  private final RunnerState mRunnerState;
  
  /**
   * Snapshot of the pager's current, previous and next pages that the frame methods draw; it is
   * replaced only in updateCurrentPages when the pager's generation differs, so gesture code
   * reading mPager.getCurrentPages() can see a newer set than the one being drawn.
   */
  private FlipPager.CurrentPages<TRenderContext> mBGDisplayParams;
  /**
   * Top pages of the neighbouring documents, synced per frame by generation in the same way as
   * mBGDisplayParams.
   */
  private FlipPager.NearbyDocumentPage<TRenderContext> mPrevDocTopPage;
  private FlipPager.NearbyDocumentPage<TRenderContext> mNextDocTopPage;
  private FlipViewController.OnCurrentIndexChangedListener mOnCurrentIndexChangedListener;
  private FlipViewController.OnCurrentIndexChangingListener mOnCurrentIndexChangingListener;
  private FlipViewController.OnSingleTapUpListener mSingleTapUpListener;
  private FlipViewController.DocumentFlipTrigger mDocumentFlipTrigger;
  private FlipViewController.OnScrollListener mOnScrollListener;
  private FlipViewController.OnTouchUpListener mOnTouchUpListener;
  
  /**
   * Held atomically because it is written by the setter and read both in onNextFrame and inside
   * the runnable posted by notifyCurrentPageTransform.
   */
  private final AtomicReference<FlipViewController.OnCurrentPageTransformChangedListener> mOnCurrentPageTransformChangedListener;
  
  public FlipPanel(
      final Context context,
      final LazyLoadingImageLayer.ImageLayerFactory<TRenderContext> imageLayerFactory,
      final FlipPage.MessageLayerFactory<TRenderContext> flipPageMessageLayerFactory) {
    super();
    
    final float density = context.getResources().getDisplayMetrics().density;
    
    mGestureDetector = new GestureDetector(context, this);
    // With long press off, a finger held still and then moved still produces scroll events instead
    // of ending in onLongPress.
    mGestureDetector.setIsLongpressEnabled(false);
    mScaleGestureDetector = new ScaleGestureDetector(context, this);
    
    mPager = new FlipPager<>(context, mSettings, imageLayerFactory, flipPageMessageLayerFactory);
    // The Accumulator scales its fling threshold by the display density passed here.
    mAccumulator = new Accumulator(mPager, PAGE_MARGIN, density);
    mRunnerState = new RunnerState(PAGE_MARGIN);
    
    // Starting from the pager's empty sentinels lets every frame method's isEmpty check work
    // before the first sync.
    mBGDisplayParams = mPager.EMPTY_PAGES;
    mPrevDocTopPage = mPager.EMPTY_PAGE;
    mNextDocTopPage = mPager.EMPTY_PAGE;
    mOnCurrentPageTransformChangedListener = new AtomicReference<>();
    // Transform changes reported by the pager go out through the same notify path as changes in
    // the strip offset.
    mPager.setOnCurrentPageTransformChangedListener(new FlipPager.OnCurrentPageTransformChangedListener() {
      @Override
      public void onFlipPagerCurrentPageTransformChanged() {
        notifyCurrentPageTransform();
      }
    });
  }
  
  public void disableQuickScale(final boolean disabled) {
    // Quick scale is the double-tap-and-drag zoom of ScaleGestureDetector; passing true turns it
    // off.
    mScaleGestureDetector.setQuickScaleEnabled(!disabled);
  }
  
  /**
   * displaySide comes from compareDisplay: 0 means the strip is aligned on the current page and no
   * neighbour shows, positive selects the next page, negative the previous.
   */
  private static <TRenderContext extends RenderContext> FlipPage<TRenderContext> tryGetDrawingSidePage(final int displaySide, final FlipPager.CurrentPages<TRenderContext> pages) {
    if (displaySide == 0) { return null; }
    return (displaySide > 0) ? pages.getNextPage() : pages.getPrevPage();
  }
  
  private void notifyCurrentPageTransform() {
    // The first check avoids posting when nobody listens; the runnable reads the listener again
    // because it may be replaced or cleared before the main dispatcher runs it.
    if (mOnCurrentPageTransformChangedListener.get() != null) {
      Dispatcher.getMainDispatcher().run(new Runnable() {
        @Override
        public void run() {
          final FlipViewController.OnCurrentPageTransformChangedListener listener = mOnCurrentPageTransformChangedListener.get();
          if (listener != null) {
            listener.onFlipViewCurrentPageTransformChanged();
          }
        }
      });
    }
  }
  
  @Nullable
  public CenterAndScale getCurrentPageZoom(final int expectedPageIndex) {
    final FlipPager.CurrentPages<TRenderContext> pages = mPager.getCurrentPages();
    // A caller holding a stale index gets null rather than the transform of a different page.
    if (pages.getCurrentIndex() != expectedPageIndex) {
      return null;
    }
    final FlipPage<TRenderContext> currentPage = pages.getCurrentPage();
    if (currentPage == null) {
      return null;
    }
    return currentPage.getCurrentZoom();
  }
  
  @Nullable
  public ScaleTranslation getCurrentPageTransform(final int expectedPageIndex) {
    final FlipPager.CurrentPages<TRenderContext> pages = mPager.getCurrentPages();
    if (pages.getCurrentIndex() != expectedPageIndex) {
      return null;
    }
    final FlipPage<TRenderContext> currentPage = pages.getCurrentPage();
    if (currentPage == null) {
      return null;
    }
    final ScaleTranslation fapEntity = currentPage.getCurrentTransform();
    // Offset of the expected page within the strip, 0 when it is aligned; e.g. clientWidth 1080,
    // strip offset -1300 and index 1 give -1300 + 1081 = -219.
    final float fppTranslate = mRunnerState.getDisplayTransform(expectedPageIndex);
    if (fppTranslate == 0.0f) {
      return fapEntity;
    } else {
      // Appends the strip's horizontal shift to the page's own zoom transform, so mid-drag the
      // caller sees the page moved left by 219 pixels in the example above.
      return fapEntity.multiply(new ScaleTranslation(1.0f, 1.0f, fppTranslate, 0.0f));
    }
  }
  
  public void setOnCurrentPageTransformChangedListener(final FlipViewController.OnCurrentPageTransformChangedListener listener) {
    mOnCurrentPageTransformChangedListener.set(listener);
    // Notifying right away gives a new listener a first callback without waiting for a frame to
    // change.
    notifyCurrentPageTransform();
  }
  
  public void setPageSourceAdapter(final FlipPageSourceAdapter<FlipPageSource<TRenderContext>> adapter) { mPager.setPageSourceAdapter(adapter); }
  
  public void setOnCurrentIndexChangingListener(final FlipViewController.OnCurrentIndexChangingListener listener) { mOnCurrentIndexChangingListener = listener; }
  
  public void setOnCurrentIndexChangedListener(final FlipViewController.OnCurrentIndexChangedListener listener) { mOnCurrentIndexChangedListener = listener; }
  
  public void setOnSingleTapUpListener(final FlipViewController.OnSingleTapUpListener listener) { mSingleTapUpListener = listener; }
  
  public void setDocumentFlipTrigger(final FlipViewController.DocumentFlipTrigger trigger) { mDocumentFlipTrigger = trigger; }
  
  public void setOnScrollListener(final FlipViewController.OnScrollListener listener) { mOnScrollListener = listener; }
  
  public void setOnTouchUpListener(final FlipViewController.OnTouchUpListener listener) { mOnTouchUpListener = listener; }
  
  private void onCurrentIndexChanged(final int oldIndex, final int newIndex) {
    if (mOnCurrentIndexChangedListener != null) {
      mOnCurrentIndexChangedListener.onFlipViewCurrentIndexChanged(oldIndex, newIndex);
    }
  }
  
  private boolean onCurrentIndexChanging(final int oldIndex, final int newIndex, final boolean isAnimated) {
    // A listener's veto counts only for animated changes: with a vetoing listener, 3 to 4 returns
    // false, but a first assignment from index -1 has isAnimated false and always passes.
    return mOnCurrentIndexChangingListener == null || mOnCurrentIndexChangingListener.onFlipViewCurrentIndexChanging(oldIndex, newIndex, isAnimated) || !isAnimated;
  }
  
  public int getPageCount() { return mPager.getPageCount(); }
  
  public String getCurrentPageId() { return mPager.getCurrentPageId(); }
  
  public int getCurrentPageIndex() { return mPager.getCurrentIndex(); }
  
  public void feedbackCurrentPage() {
    final FlipPage<TRenderContext> page = mPager.getCurrentPages().getCurrentPage();
    if (page != null) {
      page.feedback();
    }
  }
  
  public boolean trySetCurrentPageIndex(final int index) { return trySetCurrentPageIndex(index, false); }
  
  public boolean trySetCurrentPageIndex(final int index, final boolean immediately) {
    // The changing listener is consulted before any state is touched, so on a veto nothing moves
    // and false is returned.
    if (!prepareCurrentPageChanging(index)) {
      return false;
    }
    final int oldIndex = setCurrentPageIndex(index, immediately);
    onCurrentIndexChanged(oldIndex, index);
    return true;
  }
  
  private boolean prepareCurrentPageChanging(final int newIndex) {
    final int oldIndex = mPager.getCurrentIndex();
    return onCurrentIndexChanging(oldIndex, newIndex, oldIndex >= 0);
  }
  
  private int setCurrentPageIndex(final int index, final boolean immediately) {
    final int oldIndex = mPager.getCurrentIndex();
    // Leaving the old index aborts the page's own manipulation and any strip drag, so a later
    // ACTION_UP does not resolve a gesture that belonged to the old page.
    if (oldIndex != index) {
      final FlipPager.CurrentPages<TRenderContext> currentPages = mPager.getCurrentPages();
      if (currentPages.getCurrentPage() != null) {
        currentPages.getCurrentPage().abortManipulation();
      }
      if (mAccumulator.isManipulating()) {
        mAccumulator.endManipulation();
      }
    }
    mPager.setCurrentIndex(index);
    // Only a move between adjacent valid indexes animates: 3 to 4 eases over 300 ms, while 3 to 7,
    // or any move from or to -1, jumps.
    final boolean useTransition = !immediately && (oldIndex >= 0 && index >= 0) && Math.abs(oldIndex - index) == 1;
    // stopTransition drops any queued target and returns the current width and offset, from which
    // display computes the new target -index * (width + 1).
    final LayerState currentState = mRunnerState.stopTransition();
    final LayerTransition transition = mAccumulator.display(currentState, useTransition);
    mRunnerState.setTransition(transition);
    return oldIndex;
  }
  
  /**
   * Invalidates all three drawn pages so each is reset again before it can draw.
   */
  private void invalidateCurrentPages() {
    if (mBGDisplayParams.isEmpty()) { return; }
    UILayer page = mBGDisplayParams.getNextPage();
    if (page != null) { page.invalidate(); }
    page = mBGDisplayParams.getPrevPage();
    if (page != null) { page.invalidate(); }
    page = mBGDisplayParams.getCurrentPage();
    if (page != null) { page.invalidate(); }
  }
  
  /**
   * Only pages that are not readied get reset, so pages carried over from the previous set keep
   * their loaded state.
   */
  private void resetCurrentPages(final long nanoTime, final TRenderContext context) {
    if (mBGDisplayParams.isEmpty()) { return; }
    UILayer page = mBGDisplayParams.getNextPage();
    if (page != null && !page.isReadied()) { page.reset(nanoTime, context); }
    page = mBGDisplayParams.getPrevPage();
    if (page != null && !page.isReadied()) { page.reset(nanoTime, context); }
    page = mBGDisplayParams.getCurrentPage();
    if (page != null && !page.isReadied()) { page.reset(nanoTime, context); }
  }
  
  private boolean updateCurrentPages(final long nanoTime, final TRenderContext context) {
    final FlipPager.CurrentPages<TRenderContext> currentPages = mPager.getCurrentPages();
    // Equal generations mean the pager still has the same set; nothing changes and the frame is
    // not marked dirty.
    if (currentPages.getGeneration() == mBGDisplayParams.getGeneration()) { return false; }
    // Pages dropped from the new set are invalidated; pages present in both sets are left
    // untouched.
    if (!mBGDisplayParams.isEmpty()) {
      FlipPage<TRenderContext> page = mBGDisplayParams.getNextPage();
      if (page != null && !currentPages.contains(page)) { page.invalidate(); }
      page = mBGDisplayParams.getPrevPage();
      if (page != null && !currentPages.contains(page)) { page.invalidate(); }
      page = mBGDisplayParams.getCurrentPage();
      if (page != null && !currentPages.contains(page)) { page.invalidate(); }
    }
    mBGDisplayParams = currentPages;
    resetCurrentPages(nanoTime, context);
    return true;
  }
  
  private void resetPrevDocTopPage(final long nanoTime, final TRenderContext context) {
    if (mPrevDocTopPage.isEmpty()) { return; }
    final FlipPage<TRenderContext> page = mPrevDocTopPage.getPage();
    if (page != null && !page.isReadied()) { page.reset(nanoTime, context); }
  }
  
  private boolean updatePrevDocTopPage(final long nanoTime, final TRenderContext context) {
    final FlipPager.NearbyDocumentPage<TRenderContext> prevDocTopPage = mPager.getPrevDocTopPage();
    if (mPrevDocTopPage == null) {
      LoiLog.e("mPrevDocTopPage instance was gone somewhere...");
      return false;
    } else if (prevDocTopPage == null) {
      if (!mPrevDocTopPage.isEmpty()) {
        final FlipPage<TRenderContext> page = mPrevDocTopPage.getPage();
        if (page != null) { page.invalidate(); }
      }
      mPrevDocTopPage = mPager.EMPTY_PAGE;
      return true;
    } else if (prevDocTopPage.getGeneration() == mPrevDocTopPage.getGeneration()) {
      return false;
    }
    if (!mPrevDocTopPage.isEmpty()) {
      final FlipPage<TRenderContext> page = mPrevDocTopPage.getPage();
      if (page != null) { page.invalidate(); }
    }
    // Swap in the new page, which is reset only if it is not yet readied.
    mPrevDocTopPage = prevDocTopPage;
    resetPrevDocTopPage(nanoTime, context);
    return true;
  }
  
  private boolean setPrevDocTopPage() { return mPager.setPrevDocTopPage(); }
  
  public boolean tryToSetPrevDocTopPage() { return setPrevDocTopPage(); }
  
  private void flipToPreviousDocument() {
    // After the pager switches documents, the strip jumps without animation to the pager's new
    // current index.
    mPager.flipToPreviousDocument();
    final LayerState currentState = mRunnerState.stopTransition();
    final LayerTransition transition = mAccumulator.display(currentState, false);
    mRunnerState.setTransition(transition);
  }
  
  public void tryToFlipToPreviousDocument() { flipToPreviousDocument(); }
  
  private void resetNextDocTopPage(final long nanoTime, final TRenderContext context) {
    if (mNextDocTopPage.isEmpty()) { return; }
    final FlipPage<TRenderContext> page = mNextDocTopPage.getPage();
    if (page != null && !page.isReadied()) { page.reset(nanoTime, context); }
  }
  
  private boolean updateNextDocTopPage(final long nanoTime, final TRenderContext context) {
    final FlipPager.NearbyDocumentPage<TRenderContext> nextDocTopPage = mPager.getNextDocTopPage();
    if (mNextDocTopPage == null) {
      LoiLog.e("mPrevDocTopPage instance was gone somewhere...");
      return false;
    } else if (nextDocTopPage == null) {
      if (!mNextDocTopPage.isEmpty()) {
        final FlipPage<TRenderContext> page = mNextDocTopPage.getPage();
        if (page != null) { page.invalidate(); }
      }
      mNextDocTopPage = mPager.EMPTY_PAGE;
      return true;
    } else if (nextDocTopPage.getGeneration() == mNextDocTopPage.getGeneration()) {
      return false;
    }
    if (!mNextDocTopPage.isEmpty()) {
      final FlipPage<TRenderContext> page = mNextDocTopPage.getPage();
      if (page != null) { page.invalidate(); }
    }
    mNextDocTopPage = nextDocTopPage;
    resetNextDocTopPage(nanoTime, context);
    return true;
  }
  
  private boolean setNextDocTopPage() { return mPager.setNextDocTopPage(); }
  
  public boolean tryToSetNextDocTopPage() { return setNextDocTopPage(); }
  
  private void flipToNextDocument() {
    // After the pager switches documents, the strip jumps without animation to the pager's new
    // current index.
    mPager.flipToNextDocument();
    final LayerState currentState = mRunnerState.stopTransition();
    final LayerTransition transition = mAccumulator.display(currentState, false);
    mRunnerState.setTransition(transition);
  }
  
  public void tryToFlipToNextDocument() { flipToNextDocument(); }
  
  @Override
  protected void onRecycle() { mPager.recycle(); }
  
  @Override
  public boolean isReadied() { return mRunnerState.isReadied(); }
  
  @Override
  protected void onInvalidate() {
    // While not readied, onTouch ignores events and setTransition drops requests until onReset
    // runs.
    mRunnerState.invalidate();
    invalidateCurrentPages();
  }
  
  @Override
  protected void onReset(final long nanoTime, final TRenderContext context) {
    // Resets the strip so it is aligned on the current index for the context's size and padding.
    mRunnerState.reset(context.getWidth(), context.getHeight(), context.getContentPadding(), context.isCropToContentPadding(), getCurrentPageIndex());
    resetCurrentPages(nanoTime, context);
    resetPrevDocTopPage(nanoTime, context);
    resetNextDocTopPage(nanoTime, context);
  }
  
  @Override
  protected boolean onNextFrame(final long nanoTime, final TRenderContext context, final boolean force) {
    // step 1: update runner settings and animation values
    final boolean isTriggerChanged = mRunnerState.setOnTransformChangedListener(mOnCurrentPageTransformChangedListener.get());
    // nextFrame consumes any queued transition and advances the animation; a changed listener also
    // triggers a notify, so a newly set listener is called once from the render side.
    final boolean isRunnerFrameDirty = mRunnerState.nextFrame(nanoTime, context.getWidth(), context.getHeight(), context.getContentPadding(), context.isCropToContentPadding(), getCurrentPageIndex());
    boolean hasDirty = isRunnerFrameDirty;
    if (isTriggerChanged || isRunnerFrameDirty) {
      notifyCurrentPageTransform();
    }
    // step 2: update target pager pages (and it's relations)
    if (updateCurrentPages(nanoTime, context)) { hasDirty = true; }
    if (updatePrevDocTopPage(nanoTime, context)) { hasDirty = true; }
    if (updateNextDocTopPage(nanoTime, context)) { hasDirty = true; }
    // step 3: calculate background state
    if (mBGDisplayParams.isEmpty()) { return hasDirty; }
    // force or a running animation makes the exposed side page and the center page render even if
    // they report no changes of their own.
    final boolean inTransition = force || mRunnerState.isInTransition();
    // E.g. clientWidth 1080 and offset -1300 put the strip at index 1.2026, so for current index 1
    // this returns 1 and the next page is the one exposed.
    final int bgDisplaySide = mRunnerState.compareDisplay(mBGDisplayParams.getCurrentIndex());
    final FlipPage<TRenderContext> drawingSidePage = tryGetDrawingSidePage(bgDisplaySide, mBGDisplayParams);
    // step 4: update all layers
    UILayer page = mBGDisplayParams.getNextPage();
    if (page != null) {
      final boolean isDrawingPage = (page == drawingSidePage);
      // Both side pages advance every frame, but only the exposed one can mark this layer dirty.
      if (page.nextFrame(nanoTime, context, isDrawingPage && inTransition) && isDrawingPage) { hasDirty = true; }
    }
    page = mBGDisplayParams.getPrevPage();
    if (page != null) {
      final boolean isDrawingPage = (page == drawingSidePage);
      if (page.nextFrame(nanoTime, context, isDrawingPage && inTransition) && isDrawingPage) { hasDirty = true; }
    }
    page = mBGDisplayParams.getCurrentPage();
    // The center page is forced only while a side page is also visible and a transition or force
    // is active.
    if (page != null && page.nextFrame(nanoTime, context, drawingSidePage != null && inTransition)) { hasDirty = true; }
    return hasDirty;
  }
  
  @Override
  protected boolean onPrepareFrame(final long nanoTime, final TRenderContext context, final ScaleTranslation transform) {
    // With no pages there is nothing to prepare, which counts as ready.
    if (mBGDisplayParams.isEmpty()) { return true; }
    // Advances the crop-rect animation to this frame's time before the pages prepare.
    mRunnerState.updateFrame(nanoTime);
    boolean result = true;
    final int drawingSide = mRunnerState.compareDisplay(mBGDisplayParams.getCurrentIndex());
    final Layer drawingSidePage = tryGetDrawingSidePage(drawingSide, mBGDisplayParams);
    if (drawingSidePage != null) {
      if (!drawingSidePage.prepareFrame(nanoTime, context, ScaleTranslation.IDENTITY)) { result = false; }
    }
    final Layer centerPage = mBGDisplayParams.getCurrentPage();
    if (centerPage != null) {
      if (!centerPage.prepareFrame(nanoTime, context, ScaleTranslation.IDENTITY)) { result = false; }
    }
    return result;
  }
  
  @Override
  protected boolean onDrawFrame(final long nanoTime, final TRenderContext context, final ScaleTranslation transform) {
    if (mBGDisplayParams.isEmpty()) {
      mRunnerState.clearDirty();
      return false;
    }
    // Offset of the current page in view space; e.g. offset -1300, index 1, clientWidth 1080 give
    // -219.
    final float baseTranslate = mRunnerState.getDisplayTransform(mBGDisplayParams.getCurrentIndex());
    final Rect cropRect = mRunnerState.getCropRect();
    // step 1: draw side page
    final int drawingSide = mRunnerState.compareDisplay(mBGDisplayParams.getCurrentIndex());
    final Layer drawingSidePage = tryGetDrawingSidePage(drawingSide, mBGDisplayParams);
    if (drawingSidePage != null) {
      // The side page sits one slot further along: -219 + 1081 = 862 for the next page, so it
      // fills from x = 862 onward.
      final float translate = baseTranslate + (mRunnerState.getClientWidth() + PAGE_MARGIN) * drawingSide;
      final ScaleTranslation pageSideTransform = new ScaleTranslation(transform, 1.0f, 1.0f, translate, 0.0f);
      final RectF dstRect = pageSideTransform.transformRect(cropRect);
      // The crop rect moved by the page transform is cut back to the crop rect; a page entirely
      // outside it is not drawn at all.
      if (dstRect.intersect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom)) {
        // Saving and restoring state in finally keeps this page's clip and transform from leaking
        // into later drawing, even if drawFrame throws.
        final int scState = context.saveState();
        try {
          context.setClipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
          context.transform(
              pageSideTransform.scaleX,
              pageSideTransform.scaleY,
              pageSideTransform.translateX,
              pageSideTransform.translateY
          );
          drawingSidePage.drawFrame(nanoTime, context, ScaleTranslation.IDENTITY);
        } finally {
          context.restoreState(scState);
        }
      }
    }
    // step 2: draw center page
    boolean hasDisplayItem = false;
    final Layer centerPage = mBGDisplayParams.getCurrentPage();
    if (centerPage != null) {
      final ScaleTranslation pageCenterTransform = new ScaleTranslation(transform, 1.0f, 1.0f, baseTranslate, 0.0f);
      final RectF dstRect = pageCenterTransform.transformRect(cropRect);
      if (dstRect.intersect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom)) {
        final int scState = context.saveState();
        try {
          context.setClipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
          context.transform(
              pageCenterTransform.scaleX,
              pageCenterTransform.scaleY,
              pageCenterTransform.translateX,
              pageCenterTransform.translateY
          );
          // Only the center page's result decides whether this layer drew something.
          hasDisplayItem = centerPage.drawFrame(nanoTime, context, ScaleTranslation.IDENTITY);
        } finally {
          context.restoreState(scState);
        }
      }
    }
    // Dirty is cleared after drawing, so the next nextFrame reports only changes made since this
    // frame.
    mRunnerState.clearDirty();
    return hasDisplayItem;
  }
  
  @Override
  protected void onEndFrame() {
    // endFrame goes to all three pages, including a side page that was not drawn this frame.
    Layer page = mBGDisplayParams.getCurrentPage();
    if (page != null) { page.endFrame(); }
    page = mBGDisplayParams.getNextPage();
    if (page != null) { page.endFrame(); }
    page = mBGDisplayParams.getPrevPage();
    if (page != null) { page.endFrame(); }
  }
  
  public void setScaleOnly(final boolean isScaleOnly) { mSettings.setScaleOnly(isScaleOnly); }
  
  @Override
  public boolean onTouch(final View v, final MotionEvent event) {
    // Before the runner is readied the event is not consumed and the gesture detectors never see
    // it.
    if (!mRunnerState.isReadied()) { return false; }
    // Non-short-circuit | makes both detectors see every event, even when the first one consumes
    // it.
    boolean result = mScaleGestureDetector.onTouchEvent(event) | mGestureDetector.onTouchEvent(event);
    boolean cancelCurrentPageChanging = false;
    final FlipPager.CurrentPages<TRenderContext> currentPages = mPager.getCurrentPages();
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // When the page consumes the end of its own scroll, the strip snaps back instead of
      // flipping, unless that page has touch drain disabled.
      if (currentPages.getCurrentPage() != null && currentPages.getCurrentPage().onScrollEnd(event)) {
        cancelCurrentPageChanging = !currentPages.getCurrentPage().isTouchDrainDisabled();
        result = true;
      }
      if (mAccumulator.isManipulating()) {
        final int nextIndex = mAccumulator.endManipulation();
        // Target equals the current index, or the page took the scroll: ease back to the current
        // page over 300 ms.
        if (cancelCurrentPageChanging || nextIndex == currentPages.getCurrentIndex()) {
          final LayerTransition transition = mAccumulator.display(true);
          mRunnerState.setTransition(transition);
        } else if (nextIndex >= 0 && nextIndex < mPager.getPageCount()) {
          if (!trySetCurrentPageIndex(nextIndex)) {
            final LayerTransition transition = mAccumulator.display(true);
            mRunnerState.setTransition(transition);
          }
        } else if (nextIndex < 0) {
          if (mDocumentFlipTrigger == null || !mDocumentFlipTrigger.fireFlipToPreviousDocument()) {
            final LayerTransition transition = mAccumulator.display(true);
            mRunnerState.setTransition(transition);
          }
        } else {
          if (mDocumentFlipTrigger == null || !mDocumentFlipTrigger.fireFlipToNextDocument()) {
            final LayerTransition transition = mAccumulator.display(true);
            mRunnerState.setTransition(transition);
          }
        }
        // The touch-up listener gets the resolved index even when the strip snapped back.
        if (mOnTouchUpListener != null) {
          mOnTouchUpListener.onFlipTouchUp(nextIndex);
        }
      }
    }
    // The page sees the raw event last, after the strip has resolved the release.
    if (currentPages.getCurrentPage() != null && currentPages.getCurrentPage().onTouch(v, event)) { result = true; }
    return result;
  }
  
  @Override
  public boolean onGenericMotion(final View v, final MotionEvent event) {
    final FlipPager.CurrentPages<TRenderContext> currentPages = mPager.getCurrentPages();
    if (currentPages.getCurrentPage() != null) {
      return currentPages.getCurrentPage().onGenericMotion(v, event);
    } else {
      return false;
    }
  }
  
  @Override
  public boolean onDown(final MotionEvent e) {
    // Stopping the animation first makes a drag start from wherever a moving strip currently is.
    final LayerState currentState = mRunnerState.stopTransition();
    mAccumulator.beginManipulation(currentState);
    final FlipPager.CurrentPages<TRenderContext> currentPages = mPager.getCurrentPages();
    if (currentPages.getCurrentPage() != null) {
      currentPages.getCurrentPage().onScrollBegin(e);
    }
    return true;
  }
  
  @Override
  public void onShowPress(final MotionEvent e) { }
  
  @Override
  public boolean onSingleTapUp(final MotionEvent e) { return false; }
  
  @Override
  public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
    if (mOnScrollListener != null) {
      mOnScrollListener.onFlipViewScroll(e1);
    }
    final FlipPager.CurrentPages<TRenderContext> currentPages = mPager.getCurrentPages();
    if (currentPages.getCurrentPage() != null && currentPages.getCurrentPage().onScroll(e1, e2, distanceX, distanceY)) {
      // handled by the current page
    } else if (mAccumulator.isManipulating() && !mAccumulator.isScaling()) {
      // distanceX is the previous x minus the current x, so subtracting it in translate makes the
      // strip follow the finger, eased over about 33 ms.
      final LayerTransition transition = mAccumulator.translate(distanceX);
      mRunnerState.setTransition(transition);
    }
    return true;
  }
  
  @Override
  public void onLongPress(final MotionEvent e) { }
  
  @Override
  public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
    // Recorded only during a manipulation, and read when endManipulation runs on ACTION_UP.
    mAccumulator.setFling(velocityX, velocityY);
    final FlipPager.CurrentPages<TRenderContext> currentPages = mPager.getCurrentPages();
    if (currentPages.getCurrentPage() != null) {
      currentPages.getCurrentPage().onFling(e1, e2, velocityX, velocityY);
    }
    return true;
  }
  
  @Override
  public boolean onSingleTapConfirmed(final MotionEvent e) {
    // Unhandled single taps are not consumed.
    return mSingleTapUpListener != null && mSingleTapUpListener.onFlipViewSingleTapUp(e);
  }
  
  @Override
  public boolean onDoubleTap(final MotionEvent e) {
    return false;
  }
  
  @Override
  public boolean onDoubleTapEvent(final MotionEvent e) {
    return false;
  }
  
  @Override
  public boolean onScale(final ScaleGestureDetector detector) {
    final FlipPager.CurrentPages<TRenderContext> currentPages = mPager.getCurrentPages();
    if (currentPages.getCurrentPage() != null && currentPages.getCurrentPage().onScale(detector)) {
      // handled by the current page
    } else if (mAccumulator.isManipulating() && mAccumulator.isScaling()) {
      // When the page does not handle a pinch, the strip pans by the shift in the pinch focus.
      final LayerTransition transition = mAccumulator.scale(detector.getFocusX());
      mRunnerState.setTransition(transition);
    }
    return true;
  }
  
  @Override
  public boolean onScaleBegin(final ScaleGestureDetector detector) {
    // Records the starting focus so onScale can apply focus deltas; the page is told the pinch
    // started either way.
    mAccumulator.beginScaling(detector.getFocusX());
    final FlipPager.CurrentPages<TRenderContext> currentPages = mPager.getCurrentPages();
    if (currentPages.getCurrentPage() != null) {
      currentPages.getCurrentPage().onScaleBegin(detector);
    }
    return true;
  }
  
  @Override
  public void onScaleEnd(final ScaleGestureDetector detector) {
    mAccumulator.endScaling();
    final FlipPager.CurrentPages<TRenderContext> currentPages = mPager.getCurrentPages();
    if (currentPages.getCurrentPage() != null) {
      currentPages.getCurrentPage().onScaleEnd(detector);
    }
  }
  
  @Override
  public void saveStateTo(final Bundle outBundle) throws IOException {
    // Only the current page id and the page's own bundle are stored; the strip offset is not.
    outBundle.putString(CURRENT_PAGE_ID_TAG, getCurrentPageId());
    final FlipPage<TRenderContext> page = mPager.getCurrentPages().getCurrentPage();
    if (page != null) {
      final Bundle bundle = new Bundle();
      page.saveStateTo(bundle);
      outBundle.putBundle(CURRENT_PAGE_STATE_TAG, bundle);
    }
  }
  
  @Override
  public void restoreStateFrom(final Bundle inBundle) throws IOException {
    if (inBundle == null) { return; }
    final String pageId = inBundle.getString(CURRENT_PAGE_ID_TAG);
    if (pageId == null) { return; }
    final int pageIndex = mPager.getPageIndexById(pageId);
    if (pageIndex < 0) { return; }
    // A page is selected only when none is current, so restoring does not override a choice
    // already made.
    if (mPager.getCurrentPages().getCurrentIndex() < 0) {
      trySetCurrentPageIndex(pageIndex);
    }
    final FlipPager.CurrentPages<TRenderContext> currentPages = mPager.getCurrentPages();
    // Page state is applied only if the current page is the saved one, e.g. not when a listener
    // vetoed the change.
    if (currentPages.getCurrentIndex() != pageIndex) { return; }
    final FlipPage<TRenderContext> page = currentPages.getCurrentPage();
    if (page != null) {
      LoiLog.d("restore page");
      final Bundle bundle = inBundle.getBundle(CURRENT_PAGE_STATE_TAG);
      if (bundle != null) {
        page.restoreStateFrom(bundle);
      }
    } else {
      LoiLog.d("page missing");
    }
  }
  
  /**
   * Turns one touch gesture into strip offsets and a resolved target index; valid from
   * beginManipulation until endManipulation.
   */
  private static final class Accumulator {
    /**
     * Fling speed threshold in density-independent units per second; at density 2 this is 1260
     * pixels per second.
     */
    private static final float THRESHOLD_VELOCITY_DIP = 630.0f;
    /**
     * Ease time for each drag step, about 33 ms, so moves between touch events are smoothed.
     */
    private static final long MANIPULATION_DELTA_TRANSITION_NANO_TIME = 33333332L;
    /**
     * Ease time of 300 ms used when the strip settles on a page after release or an adjacent flip.
     */
    private static final long MANIPULATION_END_TRANSITION_NANO_TIME = 300 * 1000 * 1000;
    private final FlipPager mPager;
    private final float mPageMargin;
    
    private boolean mIsManipulating;
    private boolean mHasFling;
    private boolean mIsScaling;
    private float mVelocityY;
    private float mVelocityX;
    private float mPrevFocusX;
    private float mPrevTranslate;
    private int mNextIndex;
    private int mThresholdVelocity;
    private LayerState mLayerState;
    
    private Accumulator(final FlipPager pager, final float pageMargin, final float density) {
      mPager = pager;
      mPageMargin = pageMargin;
      mLayerState = LayerState.EMPTY;
      mThresholdVelocity = Math.round(density * THRESHOLD_VELOCITY_DIP);
    }
    
    /**
     * Keeps translateX within [-(width - (clientWidth + margin)), 0]; with 5 pages of 1000 pixels,
     * width 5005 gives the range [-4004, 0], the offsets of pages 4 and 0.
     */
    private float clipTranslateX(final float width, final float clientWidth, final float translateX) {
      return Math.max(-(width - (clientWidth + mPageMargin)), Math.min(0.0f, translateX));
    }
    
    public boolean isManipulating() {
      return mIsManipulating;
    }
    
    public void beginManipulation(final LayerState state) {
      // The captured width is the one report and display(boolean) use for the whole gesture.
      mLayerState = state;
      mPrevTranslate = state.translate;
      mIsScaling = mHasFling = false;
      mIsManipulating = true;
      // Without movement or fling, release resolves to the index current at touch down.
      mNextIndex = mPager.getCurrentIndex();
    }
    
    public int endManipulation() {
      mIsManipulating = false;
      // A fling counts only when mostly horizontal and faster than the threshold; otherwise the
      // index left by the last drag step stands.
      if (mHasFling && Math.abs(mVelocityX) > Math.abs(mVelocityY)) {
        if (mVelocityX > mThresholdVelocity) {
          // A rightward fling targets the previous page, clamped to [-1, pageCount - 1], so on
          // page 0 it yields -1 for the previous document.
          mNextIndex = Math.max(-1, Math.min(mPager.getPageCount() - 1, mPager.getCurrentIndex() - 1));
        } else if (mVelocityX < -mThresholdVelocity) {
          // A leftward fling targets the next page, clamped to [0, pageCount], so on the last page
          // it yields pageCount for the next document.
          mNextIndex = Math.max(0, Math.min(mPager.getPageCount(), mPager.getCurrentIndex() + 1));
        }
      }
      return mNextIndex;
    }
    
    public void setFling(final float velocityX, final float velocityY) {
      if (!mIsManipulating) { return; }
      mVelocityX = velocityX;
      mVelocityY = velocityY;
      mHasFling = true;
    }
    
    public void beginScaling(final float focusX) {
      if (!mIsManipulating) { return; }
      mPrevFocusX = focusX;
      mIsScaling = true;
    }
    
    public void endScaling() {
      if (!mIsManipulating) { return; }
      mIsScaling = false;
    }
    
    public LayerTransition translate(final float distanceX) {
      // Outside a drag, or while pinching, the offset stays put as a jump to the last value.
      if (!mIsManipulating || mIsScaling) { return new LayerTransition(mPrevTranslate); }
      mPrevTranslate -= distanceX;
      return report();
    }
    
    public LayerTransition scale(final float focusX) {
      if (!mIsManipulating || !mIsScaling) { return new LayerTransition(mPrevTranslate); }
      final float diff = focusX - mPrevFocusX;
      mPrevFocusX = focusX;
      mPrevTranslate += diff;
      return report();
    }
    
    private LayerTransition report() {
      // Offsets beyond the ends move at 10% of the finger: with 5 pages of 1000 pixels, -4600
      // clips to -4004 plus (-596 * 0.1), giving -4063.6.
      final float fullWidth = (mLayerState.width + mPageMargin) * mPager.getPageCount();
      final float clipedTranslate = clipTranslateX(fullWidth, mLayerState.width, mPrevTranslate);
      final float bounceTranslate = (mPrevTranslate - clipedTranslate) * 0.1f;
      // Nearest page under the raw offset, clamped to [-1, pageCount]: -4600 / 1001 rounds to 5
      // (next document), +600 gives -0.6 which rounds to -1 (previous document).
      mNextIndex = Math.round(Math.max(-1.0f, Math.min(mPager.getPageCount(), -mPrevTranslate / (mLayerState.width + mPageMargin))));
      return new LayerTransition(clipedTranslate + bounceTranslate, MANIPULATION_DELTA_TRANSITION_NANO_TIME);
    }
    
    public LayerTransition display(final boolean useTransition) {
      // Aligned offset of the pager's current index, using the width captured at touch down: index
      // 2 at width 1080 gives -2162.
      final float translate = -mPager.getCurrentIndex() * (mLayerState.width + mPageMargin);
      if (useTransition) {
        return new LayerTransition(translate, MANIPULATION_END_TRANSITION_NANO_TIME);
      } else {
        return new LayerTransition(translate);
      }
    }
    
    public LayerTransition display(final LayerState state, final boolean useTransition) {
      // Same as above, but with the width taken from the given state instead of the touch-down
      // snapshot.
      final float translate = -mPager.getCurrentIndex() * (state.width + mPageMargin);
      if (useTransition) {
        return new LayerTransition(translate, MANIPULATION_END_TRANSITION_NANO_TIME);
      } else {
        return new LayerTransition(translate);
      }
    }
    
    public boolean isScaling() {
      // Scaling counts only inside a manipulation.
      return mIsManipulating && mIsScaling;
    }
  }
  
  /**
   * Owns the animated strip offset and the layout it depends on; requests arrive through an atomic
   * slot and are applied in nextFrame under the write lock.
   */
  private static final class RunnerState {
    private final float mPageMargin;
    private LayerTransition mTransition;
    private Rect mContentPadding;
    private boolean mCropToContentPadding;
    private boolean mUseTransition;
    private long mTransitionStartNanoTime;
    private long mTransitionLastNanoTime;
    private float mCurrentTranslate;
    private boolean mInTransition;
    private boolean mIsDirty;
    /**
     * Volatile because onTouch and isReadied read it without the lock.
     */
    private volatile boolean mIsReadied;
    private int mClientWidth;
    private final Rect mNoCropRect;
    private final ClientRect mCropRect;
    /**
     * Single slot for the latest requested transition; a newer request replaces one that nextFrame
     * has not yet taken.
     */
    private final AtomicReference<LayerTransition> mTransitionRequest;
    private final ReadWriteLock mLock;
    private FlipViewController.OnCurrentPageTransformChangedListener mOnCurrentPageTransformChangedListener;
    
    private RunnerState(final float pageMargin) {
      mPageMargin = pageMargin;
      mTransition = LayerTransition.getIdentity();
      mTransitionRequest = new AtomicReference<>();
      mLock = new ReentrantReadWriteLock();
      mContentPadding = new Rect();
      mNoCropRect = new Rect();
      mCropRect = new ClientRect();
    }
    
    public boolean isInTransition() {
      return mInTransition;
    }
    
    public boolean isReadied() { return mIsReadied; }
    
    public void clearDirty() { mIsDirty = false; }
    
    public int getClientWidth() {
      return mClientWidth;
    }
    
    public boolean setOnTransformChangedListener(final FlipViewController.OnCurrentPageTransformChangedListener listener) {
      // Reports true only when the listener differs by identity, which makes onNextFrame notify
      // once.
      if (mOnCurrentPageTransformChangedListener == listener) { return false; }
      mOnCurrentPageTransformChangedListener = listener;
      return true;
    }
    
    public void invalidate() {
      mIsReadied = false;
    }
    
    public void reset(final int width, final int height, final Rect contentPadding, final boolean cropToContentPadding, final int currentIndex) {
      mLock.writeLock().lock();
      try {
        // Keeps the caller's Rect itself, and later padding changes are detected with equals
        // against it.
        mContentPadding = contentPadding;
        mCropToContentPadding = cropToContentPadding;
        mNoCropRect.set(0, 0, width, height);
        mCropRect.reset(width, height, contentPadding);
        // Width between the side paddings, never negative: 1080 with 20 on each side gives 1040.
        mClientWidth = Math.max(0, width - contentPadding.left - contentPadding.right);
        mIsDirty = true;
        mUseTransition = false;
        // Aligns the strip on the current index with a zero-duration transition, so no animation
        // resumes.
        mCurrentTranslate = -currentIndex * (mClientWidth + mPageMargin);
        mTransition = new LayerTransition(mCurrentTranslate);
        mIsReadied = true;
      } finally {
        mLock.writeLock().unlock();
      }
    }
    
    public boolean nextFrame(final long nanoTime, final int width, final int height, final Rect contentPadding, final boolean cropToContentPadding, final int currentIndex) {
      mLock.writeLock().lock();
      try {
        // reset the layout fields when the padding or size changed
        if (!mContentPadding.equals(contentPadding) || mNoCropRect.width() != width || mNoCropRect.height() != height) {
          // Same layout reset as reset(), plus dropping any queued request, whose offset was
          // computed for the old width.
          mContentPadding = contentPadding;
          mCropToContentPadding = cropToContentPadding;
          mNoCropRect.set(0, 0, width, height);
          mCropRect.reset(width, height, contentPadding);
          mClientWidth = Math.max(0, width - contentPadding.left - contentPadding.right);
          mIsDirty = true;
          mUseTransition = false;
          mCurrentTranslate = -currentIndex * (mClientWidth + mPageMargin);
          mTransitionRequest.set(null);
          mTransition = new LayerTransition(mCurrentTranslate);
          mIsReadied = true;
        }
        // update crop rect animation
        if (mCropToContentPadding) {
          // Advances the crop-rect animation only when cropping to the padding; its changes mark
          // the frame dirty.
          mCropRect.next(nanoTime, contentPadding);
          if (mCropRect.isDirty()) {
            mIsDirty = true;
            mCropRect.clearDirty();
          }
        }
        // update page translation animation
        final LayerTransition transitionReq = mTransitionRequest.getAndSet(null);
        // A new request restarts timing, and the branch below starts animating it only if it has a
        // duration.
        if (transitionReq != null) {
          mTransition = transitionReq;
          mUseTransition = transitionReq.hasDuration();
          mInTransition = false;
          mTransitionLastNanoTime = 0;
          mTransitionStartNanoTime = 0;
          mIsDirty = true;
        }
        if (mUseTransition) {
          if (!mInTransition) {
            // heuristic time adjustment
            mTransitionStartNanoTime = nanoTime - 16666666L;
            mInTransition = true;
          }
          mTransitionLastNanoTime = nanoTime;
          mIsDirty = true;
          final long elapsedNanoTime = mTransitionLastNanoTime - mTransitionStartNanoTime;
          // Once elapsed leaves [0, duration], the animation ends, but this frame still applies
          // the eased offset.
          mUseTransition = mTransition.inTransition(elapsedNanoTime);
          if (!mUseTransition) { mInTransition = false; }
          final float newCurrentTranslate = mTransition.getTransform(elapsedNanoTime, mCurrentTranslate);
          if (newCurrentTranslate != mCurrentTranslate) {
            mCurrentTranslate = newCurrentTranslate;
            mIsDirty = true;
          }
        } else {
          // Without an active animation, a zero-duration target returns its end value here, so
          // jump requests take effect in this branch.
          final long elapsedNanoTime = mTransitionLastNanoTime - mTransitionStartNanoTime;
          final float newCurrentTranslate = mTransition.getTransform(elapsedNanoTime, mCurrentTranslate);
          if (newCurrentTranslate != mCurrentTranslate) {
            mCurrentTranslate = newCurrentTranslate;
            mIsDirty = true;
          }
        }
        return mIsDirty;
      } finally {
        mLock.writeLock().unlock();
      }
    }
    
    public void updateFrame(final long nanoTime) {
      if (mCropToContentPadding) {
        mCropRect.update(nanoTime);
      }
    }
    
    public Rect getCropRect() {
      if (mCropToContentPadding) {
        return mCropRect.getRect();
      } else {
        return mNoCropRect;
      }
    }
    
    /**
     * Offset of page index in view space, using a gap of 1.0f: offset -2162 with clientWidth 1080
     * gives 0 for index 2 and 1081 for index 3.
     */
    public float getDisplayTransform(final int index) {
      mLock.readLock().lock();
      try {
        return mCurrentTranslate + index * (mClientWidth + 1.0f);
      } finally {
        mLock.readLock().unlock();
      }
    }
    
    public int compareDisplay(final int index) {
      // Zero width means no layout yet; reporting aligned avoids dividing by zero and draws no
      // side page.
      if (mClientWidth <= 0) { return 0; }
      // Fractional index under the strip: offset -800 at width 1080 gives 0.74, so index 1 is
      // ahead and -1 selects the previous page.
      final float currentIndex = -mCurrentTranslate / (mClientWidth + mPageMargin);
      if (Math2D.isAlmostZero(currentIndex - index)) { return 0; }
      return (index > currentIndex) ? -1 : 1;
    }
    
    public LayerState stopTransition() {
      mLock.writeLock().lock();
      try {
        // Drops a queued request and freezes the offset where it is, so the snapshot returned
        // matches what is on screen.
        mTransitionRequest.set(null);
        mUseTransition = false;
        return new LayerState(mClientWidth, mCurrentTranslate);
      } finally {
        mLock.writeLock().unlock();
      }
    }
    
    public void setTransition(final LayerTransition transition) {
      mLock.writeLock().lock();
      try {
        // Requests made before reset, or after invalidate, are dropped.
        if (!mIsReadied) { return; }
        mTransitionRequest.set(transition);
      } finally {
        mLock.writeLock().unlock();
      }
    }
  }
  
  private static final class LayerState {
    /**
     * Placeholder state used until the first touch down: zero width and zero offset.
     */
    public static final LayerState EMPTY = new LayerState(0, 0);
    
    public final int width;
    public final float translate;
    
    public LayerState(final int width, final float translate) {
      super();
      this.width = width;
      this.translate = translate;
    }
  }
  
  private static final class LayerTransition {
    private final float mTo;
    private final long mDurationNanoTime;
    private Float mFrom;
    
    /**
     * from may be null, meaning the start is taken from the offset at the first getTransform call.
     */
    public LayerTransition(final Float from, final float to, final long durationNanoTime) {
      mFrom = from;
      mTo = to;
      mDurationNanoTime = durationNanoTime;
    }
    
    /**
     * Jump target: start equals end and there is no duration, so getTransform returns to at once.
     */
    public LayerTransition(final float to) { this(to, to, 0); }
    
    public LayerTransition(final float to, final long durationNanoTime) {
      // Animated target whose start stays open until it is first evaluated, so it eases from
      // wherever the strip is at that moment.
      this(null, to, durationNanoTime);
    }
    
    static LayerTransition getIdentity() {
      return new LayerTransition(0.0f);
    }
    
    public boolean hasDuration() {
      return mDurationNanoTime > 0;
    }
    
    public boolean inTransition(final long elapsedNanoTime) {
      // Inclusive bounds: with a 300 ms duration, elapsed exactly 300 ms still counts as in
      // transition.
      return elapsedNanoTime >= 0 && elapsedNanoTime <= mDurationNanoTime;
    }
    
    public float getTransform(final long elapsedNanoTime, final float currentTranslate) {
      if (!hasDuration()) { return mTo; }
      // The start is fixed on the first call, so later frames ease from that same start toward
      // mTo.
      if (mFrom == null) { mFrom = currentTranslate; }
      return Math2D.quadraticEaseOut(elapsedNanoTime, mDurationNanoTime, mFrom, mTo);
    }
  }
}
