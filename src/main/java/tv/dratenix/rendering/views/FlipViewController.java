/*
 * Declares the contract for a paged flip view over pages of type TPageSource. It covers page index
 * control and stepping, background color, debug and scale-only switches, queries for the current
 * page transform and zoom, and saving and restoring state through a Bundle. Callers observe the
 * view through single-method listener interfaces, each registered by its own setter. Flipping to
 * an adjacent document is split between a DocumentFlipTrigger that the caller supplies and the
 * onFlipTo and on...DocumentGot methods.
 */
package tv.dratenix.rendering.views;

import android.os.Bundle;
import android.view.MotionEvent;

import java.io.IOException;

import tv.dratenix.utils.CenterAndScale;
import tv.dratenix.utils.ScaleTranslation;

public interface FlipViewController<TPageSource> {

    /**
     * Supplied through setDocumentFlipTrigger; each of its two methods returns a boolean to the
     * controller.
     */
    public static interface DocumentFlipTrigger {
        boolean fireFlipToNextDocument();

        boolean fireFlipToPreviousDocument();
    }

    public static interface OnCurrentPageTransformChangedListener {
        void onFlipViewCurrentPageTransformChanged();
    }

    /**
     * Receives the old index, the new index and the smoothScroll flag before the index changes;
     * unlike OnCurrentIndexChangedListener, it returns a boolean.
     */
    public static interface OnCurrentIndexChangingListener {
        boolean onFlipViewCurrentIndexChanging(int oldValue, int newValue, boolean smoothScroll);
    }

    public static interface OnCurrentIndexChangedListener {
        void onFlipViewCurrentIndexChanged(int oldValue, int newValue);
    }

    public static interface OnScrollListener {
        boolean onFlipViewScroll(MotionEvent e);
    }

    public static interface OnTouchUpListener {
        void onFlipTouchUp(int currentPageIndex);
    }

    public static interface OnSingleTapUpListener {
        boolean onFlipViewSingleTapUp(MotionEvent e);
    }

    public static interface OnFrameCycleListener {
        void onEndFrame();
    }

    public static interface OnDisplayStateChangedListener {
        void onDisplayStateChanged(boolean isDisplaying);
    }

    public void invalidate();

    public void feedbackCurrentPage();

    public int getBackColor();

    public void setBackColor(int backColor);

    public void setCurrentPageIndex(int value);

    /**
     * This overload takes the smoothScroll flag explicitly; the same flag reaches
     * OnCurrentIndexChangingListener.
     */
    public void setCurrentPageIndex(int value, boolean smoothScroll);

    public int getCurrentPageIndex();

    public boolean moveNext(boolean smoothScroll);

    public void setDebugMode(boolean debugMode);

    public void setScaleOnly(boolean scaleOnly);

    public void setOnSingleTapUpListener(OnSingleTapUpListener listener);

    public void setOnScrollListener(OnScrollListener listener);

    public void setOnTouchUpListener(OnTouchUpListener listener);

    public void setPageSourceAdapter(FlipPageSourceAdapter<TPageSource> adapter);

    public int getPageCount();

    public void setDocumentFlipTrigger(DocumentFlipTrigger trigger);

    public void onFlipToNextDocument();

    public void onFlipToPreviousDocument();

    public boolean onNextDocumentGot();

    public boolean onPreviousDocumentGot();

    public void setOnCurrentPageTransformChangedListener(OnCurrentPageTransformChangedListener listener);

    public void setOnCurrentIndexChangingListener(OnCurrentIndexChangingListener listener);

    public void setOnCurrentIndexChangedListener(OnCurrentIndexChangedListener listener);

    public void disableQuickScale(boolean disable);

    /**
     * Both transform queries take a step argument, and the interface fixes no range for it.
     */
    public ScaleTranslation getCurrentPageTransform(int step);

    public CenterAndScale getCurrentPageZoom(int step);

    /**
     * saveState and restoreState both exchange a Bundle and may throw IOException, so callers must
     * handle a failure on either side.
     */
    public Bundle saveState() throws IOException;

    public void restoreState(Bundle state) throws IOException;

    public void setOnDisplayStateChangedListener(OnDisplayStateChangedListener listener);

    void setOnFrameCycleOneShotListener(OnFrameCycleListener listener);
}
