/*
 * Pans and zooms a page layer in response to drags, flings, pinches and mouse-wheel scrolls, and
 * animates the result frame by frame. Gesture callbacks feed an Accumulator, which turns deltas
 * into bounded target CenterAndScale values wrapped in LayerTransition objects. Those transitions
 * are queued in RunnerState through setTransition and take effect only when onNextFrame calls
 * updateTransform, which advances an eased animation or an OverScroller fling and stores a new
 * immutable LayerState. Drawing combines that state's transform with the caller's target transform
 * before delegating to the wrapped LazyLoadingUILayer. Zoom requests from the source become 300 ms
 * transitions unless a gesture is in progress, and zoom changes are reported back to the source on
 * the main dispatcher.
 */
package tv.dratenix.rendering.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.promise.Dispatcher;
import tv.dratenix.rendering.layers.BaseUILayer;
import tv.dratenix.rendering.layers.LazyLoadingImageLayer;
import tv.dratenix.rendering.layers.LazyLoadingUILayer;
import tv.dratenix.rendering.layers.MessageLayer;
import tv.dratenix.rendering.layers.RenderContext;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.CenterAndScale;
import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

/**
 * Pages wrap a LazyLoadingUILayer and add pan and zoom on top of it. When the settings say
 * scale-only, touch, scroll, fling and scale events never reach the wrapped layer and only the
 * zoom logic here reacts to them. isReadied stays false until onReset has run at least once.
 */
final public class FlipPage<TRenderContext extends RenderContext>
        extends BaseUILayer<TRenderContext>
        implements View.OnGenericMotionListener {

    /**
     * Called exactly once, in the constructor, to build the message layer handed to the
     * LazyLoadingUILayer.
     */
    public interface MessageLayerFactory<TRenderContext extends RenderContext> {
        public MessageLayer<TRenderContext> createMessageLayer(Context context);
    }

    /**
     * RunnerState calls this whenever the page's center and scale change, including from inside
     * its write-locked sections.
     */
    private interface ZoomReporter {
        void report();
    }

    /**
     * Bundle key for the Parcelable LayerState written by saveStateTo and read back by
     * restoreStateFrom.
     */
    private static final String LAYER_STATE_TAG = "layer_state";
    /**
     * Bundle key for the nested bundle that holds the wrapped layer's own saved data.
     */
    private static final String LAYER_DATA_TAG = "layer_data";

    /**
     * Only isScaleOnly is consulted, and it is read afresh on every gesture callback.
     */
    private FlipSettings mSettings;
    private final FlipPageSource mSource;
    private final FlipPageSource.ZoomRequestObserver mZoomRequestObserver;
    private final ZoomReporter mZoomReporter;
    private final LazyLoadingUILayer<TRenderContext> mLayer;
    private final Accumulator mAccumulator;
    private final RunnerState mRunnerState;
    /**
     * Held atomically so the setter can store a listener at any time; onNextFrame reads the latest
     * value each frame and hands it to RunnerState.
     */
    private final AtomicReference<OnTransformChangedListener> mPageTransformChangedListener;

    /**
     * The order of steps matters: mRunnerState must exist before handleZoomRequest(0), because
     * that call may queue a transition on it. The observer registered here is removed again in
     * onRecycle.
     */
    FlipPage(Context context, FlipSettings settings,
             FlipPageSource<TRenderContext> source,
             LazyLoadingImageLayer.ImageLayerFactory<TRenderContext> imageLayerFactory,
             MessageLayerFactory<TRenderContext> messageLayerFactory) {
        mSettings = settings;
        mSource = source;
        mZoomRequestObserver = new FlipPageSource.ZoomRequestObserver() {
            @Override
            public void onZoomRequested() {
                // A zoom requested by the source animates over 300 ms; handleZoomRequest drops it
                // while a gesture is in progress.
                handleZoomRequest(Accumulator.MANIPULATION_END_TRANSITION_NANO_TIME);
            }
        };
        mZoomReporter = new ZoomReporter() {
            @Override
            public void report() {
                // The zoom is read when the posted runnable runs, not at the call site.
                // updateTransform calls report() before it stores nextState, so reading at the
                // call site would see the previous state.
                Dispatcher.getMainDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is sent after recycling or when the source has no zoom
                        // subscriber.
                        if (isRecycled() || !mSource.isZoomSubscribed()) {
                            return;
                        }
                        mSource.notifyZoom(getCurrentZoom());
                    }
                });
            }
        };
        mSource.registerZoomRequestObserver(mZoomRequestObserver);
        mLayer = new LazyLoadingUILayer<>(source,
                new LazyLoadingImageLayer<>(source, imageLayerFactory),
                messageLayerFactory.createMessageLayer(context));
        mAccumulator = new Accumulator();
        mRunnerState = new RunnerState(context, mSource);
        // A duration of 0 makes the requested zoom, if any, apply on the first frame without
        // animation.
        handleZoomRequest(0);
        mPageTransformChangedListener = new AtomicReference<>(null);
    }

    /**
     * Queues the source's requested zoom as a transition and returns true if it did so; it returns
     * false during a gesture or when nothing is requested. With elapsed 0 the transition jumps
     * straight to the target. With a positive duration its start point is left empty and filled in
     * from the page's state on the first animated frame.
     */
    private boolean handleZoomRequest(long elapsed) {
        if (mAccumulator.isManipulating()) {
            return false;
        }
        CenterAndScale zoomTransform = mSource.getRequestedZoom();
        if (zoomTransform != null) {
            LayerTransition transition = new LayerTransition(zoomTransform, elapsed);
            mRunnerState.setTransition(transition);
            return true;
        }
        return false;
    }

    /**
     * The new listener is called at once. On the next frame RunnerState sees the changed reference
     * and calls it a second time.
     */
    void setOnPageTransformChangedListener(OnTransformChangedListener listener) {
        mPageTransformChangedListener.set(listener);
        if (listener != null) {
            listener.onFlipPageTransformChanged();
        }
    }

    /**
     * Returns the transform of the most recently stored LayerState, read under RunnerState's read
     * lock.
     */
    ScaleTranslation getCurrentTransform() {
        return mRunnerState.getTransform();
    }

    /**
     * The stored center and scale, pulled back into the 1 to 20 scale range and the layer bounds;
     * they are returned unchanged while layer or content sizes are not yet positive.
     */
    CenterAndScale getCurrentZoom() {
        return mRunnerState.getZoom();
    }

    @SuppressWarnings("unused")
    public FlipPageSource getSource() {
        return mSource;
    }

    boolean isActivated() {
        return mLayer.isActivated();
    }

    void activate() {
        mLayer.activate();
    }

    /**
     * Does nothing when already inactive; otherwise it queues a 300 ms transition back to
     * identity, so the page animates back to unzoomed on later frames.
     */
    void deactivate() {
        if (!mLayer.isActivated()) {
            return;
        }
        mLayer.deactivate();
        mRunnerState.resetTransition();
    }

    /**
     * A null bundle is ignored. A restored LayerState replaces the current one, and then any zoom
     * the source is requesting is reapplied immediately, so the source's request takes precedence
     * over the saved position. The wrapped layer's bundle is passed along even when absent.
     */
    @Override
    public void restoreStateFrom(Bundle state) throws IOException {
        if (state == null) {
            return;
        }
        LayerState layerState = state.getParcelable(LAYER_STATE_TAG);
        if (layerState != null) {
            LoiLog.d("restoreState " + layerState);
            mRunnerState.restoreLayerState(layerState);
            handleZoomRequest(0);
        }
        Bundle layerData = state.getBundle(LAYER_DATA_TAG);
        mLayer.restoreStateFrom(layerData);
    }

    /**
     * stopTransition drops any queued request and halts animation and fling, so the saved state is
     * the position displayed at this moment. The bundle must not be null here.
     */
    @Override
    public void saveStateTo(Bundle state) throws IOException {
        LayerState layerState = mRunnerState.stopTransition();
        LoiLog.d("saveState " + layerState);
        state.putParcelable(LAYER_STATE_TAG, layerState);
        Bundle layerData = new Bundle();
        mLayer.saveStateTo(layerData);
        state.putBundle(LAYER_DATA_TAG, layerData);
    }

    /**
     * Unregistering stops the source from calling handleZoomRequest on a recycled page.
     */
    @Override
    protected void onRecycle() {
        mLayer.recycle();
        mSource.unregisterZoomRequestObserver(mZoomRequestObserver);
    }

    /**
     * False until the first onReset, and false again after onInvalidate until the next onReset.
     */
    @Override
    public boolean isReadied() {
        return mRunnerState.isReadied();
    }

    /**
     * Clears the readied flag and aborts any running fling; the wrapped layer is invalidated too,
     * so both need a reset before they draw again.
     */
    @Override
    protected void onInvalidate() {
        mRunnerState.invalidate();
        mLayer.invalidate();
    }

    /**
     * Rebuilds the LayerState for the new surface size and padding, pulling the previous center
     * and scale into the new bounds, then resets the wrapped layer with the same context.
     */
    @Override
    protected void onReset(long elapsed, TRenderContext renderContext) {
        mRunnerState.reset(
                renderContext.getWidth(),
                renderContext.getHeight(),
                renderContext.getContentPadding(),
                mZoomReporter);
        mLayer.reset(elapsed, renderContext);
    }

    /**
     * The listener is synced first, so a newly set listener is notified even when the transform
     * did not move. The non-short-circuit | always runs the wrapped layer's nextFrame and returns
     * true if either side changed.
     */
    @Override
    protected boolean onNextFrame(long elapsed, TRenderContext renderContext, boolean dirty) {
        boolean listenerChanged = mRunnerState.setTransformListener(mPageTransformChangedListener.get());
        boolean updated = mRunnerState.updateTransform(elapsed, renderContext.getContentPadding(), mZoomReporter);
        if (updated || listenerChanged) {
            mRunnerState.notifyCurrentTransform();
        }
        return mLayer.nextFrame(elapsed, renderContext, dirty) | updated;
    }

    /**
     * The wrapped layer always receives the page's pan and zoom transform multiplied with the
     * caller's target transform, never the target alone.
     */
    @Override
    protected boolean onPrepareFrame(long elapsed, TRenderContext renderContext,
                                     ScaleTranslation targetTransform) {
        return mLayer.prepareFrame(elapsed,
                renderContext,
                mRunnerState.getTransform().multiply(targetTransform));
    }

    @Override
    protected boolean onDrawFrame(long elapsed, TRenderContext renderContext,
                                  ScaleTranslation targetTransform) {
        // Saving and restoring the render state stops changes made by the wrapped layer from
        // leaking into later drawing. The dirty flag is cleared only after drawFrame returns
        // normally, so a throwing draw leaves the next updateTransform reporting an update.
        boolean updated;
        final int stateID = renderContext.saveState();
        try {
            updated = mLayer.drawFrame(elapsed,
                    renderContext,
                    mRunnerState.getTransform().multiply(targetTransform));
            mRunnerState.clearDirty();
        } finally {
            renderContext.restoreState(stateID);
        }
        return updated;
    }

    @Override
    protected void onEndFrame() {
        mLayer.endFrame();
    }

    /**
     * Only the wrapped layer reacts to raw touches, so in scale-only mode this always returns
     * false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!mSettings.isScaleOnly()) {
            if (mLayer.onTouch(v, event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScrollBegin(MotionEvent downEvent) {
        // 慣性移動中の場合はここで停止する
        LayerState state = mRunnerState.stopTransition();
        // The manipulation snapshot is taken before the wrapped layer sees the event, so zoom
        // tracking starts even when that layer consumes the scroll.
        mAccumulator.beginManipulation(state);
        if (!mSettings.isScaleOnly()) {
            if (mLayer.onScrollBegin(downEvent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The wrapped layer gets the first chance at the scroll. In scale-only mode a drag is
     * swallowed until a pinch has happened within the current manipulation, and after that it
     * pans. The method returns false once the pan hits the horizontal bound and no zoom is being
     * requested, which leaves the gesture to the caller.
     */
    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent,
                            float deltaX, float deltaY) {
        if (!mSettings.isScaleOnly()) {
            if (mLayer.onScroll(downEvent, moveEvent, deltaX, deltaY)) {
                return true;
            }
        } else if (!mAccumulator.isScaleExperienced()) {
            return true;
        }
        if (mAccumulator.isManipulating() && !mAccumulator.isScaling()) {
            boolean isZooming = (mSource.getRequestedZoom() != null);
            // isZooming is passed as withAbsorb: while the source requests a zoom, horizontal
            // overshoot is shown at 10 percent instead of being clamped.
            LayerTransition transition = mAccumulator.translate(deltaX, deltaY, isZooming);
            mRunnerState.setTransition(transition);
            return isZooming || !mAccumulator.isDetectReachLimitX();
        }
        return false;
    }

    /**
     * Ends the manipulation and decides whether this page consumed the gesture. A zoom requested
     * by the source replaces the settle transition. Otherwise the settle (or fling) transition is
     * queued only if a pan or pinch actually moved the page, and it counts as consumed unless the
     * horizontal bound was reached. In scale-only mode the result is false only when a pinch
     * happened and nothing was consumed; otherwise it is true.
     */
    @Override
    public boolean onScrollEnd(MotionEvent event) {
        boolean isScaleExperienced = false;
        boolean isConsumed = false;
        if (mAccumulator.isManipulating()) {
            // This must be read before endManipulation, because isScaleExperienced reports false
            // once the manipulation has ended.
            isScaleExperienced = mAccumulator.isScaleExperienced();
            LayerTransition transition = mAccumulator.endManipulation();
            boolean zoomChanged = handleZoomRequest(Accumulator.MANIPULATION_END_TRANSITION_NANO_TIME);
            if (zoomChanged) {
                isConsumed = true;
            } else if (mAccumulator.isHandled()) {
                mRunnerState.setTransition(transition);
                if (!mAccumulator.isDetectReachLimitX()) {
                    isConsumed = true;
                }
            }
        }
        if (mSettings.isScaleOnly()) {
            if (isScaleExperienced && !isConsumed) {
                return false;
            }
        } else {
            // mLayer.onScrollEnd is evaluated first so the wrapped layer always learns that the
            // scroll ended, even when isConsumed is already true.
            if (mLayer.onScrollEnd(event) || isConsumed) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The velocity is recorded only during a manipulation, and it turns into a fling only if
     * onFling arrives before onScrollEnd calls endManipulation.
     */
    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent,
                           float velocityX, float velocityY) {
        mAccumulator.setFling(velocityX, velocityY);
        if (!mSettings.isScaleOnly()) {
            if (mLayer.onFling(downEvent, moveEvent, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats each wheel event as a complete manipulation (begin, scale around the pointer, end)
     * centered on the pointer. Positive scroll values are clamped to a factor between 1.1 and 2.0;
     * negative ones give 1 minus a tenth of the magnitude, so -1 gives 0.9. The factor is applied
     * only if the resulting scale stays strictly between 1 and 20. For example, 19 × 1.1 = 20.9 is
     * dropped rather than clamped, as is 1.0 × 0.9.
     */
    @Override
    public boolean onGenericMotion(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            LayerState state = mRunnerState.stopTransition();
            mAccumulator.beginManipulation(state);
            mAccumulator.beginScaling(event.getX(), event.getY());
            float scrollV = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            float scale;
            if (scrollV > 0) {
                scale = Math2D.clamp(scrollV, 1.1f, 2.0f);
            } else {
                scale = 1.0f - Math.abs(scrollV) * 0.1f;
            }
            // mPrevTransform was just set from the displayed state by beginManipulation, so this
            // is the scale currently on screen.
            float requestScale = mAccumulator.mPrevTransform.scaleX * scale;
            if (1.0f < requestScale && requestScale < 20.0f) {
                LayerTransition transition = mAccumulator.scale(
                        event.getX(),
                        event.getY(),
                        scale,
                        false);
                mRunnerState.setTransition(transition);
            }
            mAccumulator.endScaling();
            // The settle transition returned here is discarded, so the wheel's own short
            // transition is the one left queued.
            mAccumulator.endManipulation();
            return true;
        }
        return false;
    }

    /**
     * Pinch deltas are applied only between onScaleBegin and onScaleEnd inside a manipulation that
     * onScrollBegin started. The return value follows the same horizontal-limit rule as onScroll.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (!mSettings.isScaleOnly()) {
            if (mLayer.onScale(detector)) {
                return true;
            }
        }
        if (!mAccumulator.isScaling()) {
            return false;
        }
        boolean isZooming = (mSource.getRequestedZoom() != null);
        LayerTransition transition = mAccumulator.scale(
                detector.getFocusX(),
                detector.getFocusY(),
                detector.getScaleFactor(),
                isZooming);
        mRunnerState.setTransition(transition);
        return isZooming || !mAccumulator.isDetectReachLimitX();
    }

    /**
     * Always returns true so the detector keeps reporting. beginScaling is ignored if no
     * manipulation is active; otherwise it also marks the manipulation as having included a pinch,
     * which unlocks panning in scale-only mode.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mAccumulator.beginScaling(detector.getFocusX(), detector.getFocusY());
        if (!mSettings.isScaleOnly()) {
            mLayer.onScaleBegin(detector);
        }
        return true;
    }

    @Override
    public boolean onScaleEnd(ScaleGestureDetector detector) {
        mAccumulator.endScaling();
        if (!mSettings.isScaleOnly()) {
            mLayer.onScaleEnd(detector);
        }
        return true;
    }

    /**
     * The settle transition from endManipulation is discarded, so the page stays wherever the last
     * queued delta transition puts it.
     */
    @Override
    public void abortManipulation() {
        if (!mSettings.isScaleOnly()) {
            mLayer.abortManipulation();
        }
        if (mAccumulator.isManipulating()) {
            mAccumulator.endManipulation();
        }
    }

    /**
     * Feedback is forwarded to the wrapped layer only while it is activated.
     */
    @Override
    public void feedback() {
        if (!mLayer.isActivated()) {
            return;
        }
        mLayer.feedback();
    }

    /**
     * An immutable snapshot of the layer size, padding, content size and normalized center and
     * scale. From these the constructors derive the content rectangle within the padded client
     * area and the pixel transform. Only the six inputs are parceled; both derived fields are
     * recomputed on unparceling. Changes always produce a new instance through the replace
     * methods.
     */
    private static final class LayerState implements Parcelable {
        /**
         * Zero sizes make clipCenterAndScale return the center and scale unchanged; Accumulator
         * also starts from this value.
         */
        static final LayerState EMPTY = new LayerState(0, 0, new Rect(), 0, 0, CenterAndScale.IDENTITY);

        final int layerWidth;
        final int layerHeight;
        final Rect layerPadding;
        final float contentWidth;
        final float contentHeight;
        final CenterAndScale centerAndScale;
        final RectF contentClientRect;
        final ScaleTranslation transform;

        /**
         * The layer width minus the left and right padding; for example, 1080 with 16 on each side
         * gives 1048.
         */
        int getLayerClientWidth() {
            return layerWidth - layerPadding.left - layerPadding.right;
        }

        int getLayerClientHeight() {
            return layerHeight - layerPadding.top - layerPadding.bottom;
        }

        /**
         * Sizes that are not yet positive skip clipping. Otherwise the stored value is pulled into
         * the 1 to 20 scale range and the layer bounds.
         */
        CenterAndScale clipCenterAndScale() {
            if (layerWidth <= 0 || layerHeight <= 0) {
                return centerAndScale;
            }
            if (contentWidth <= 0 || contentHeight <= 0) {
                return centerAndScale;
            }
            return Accumulator.clip(centerAndScale, layerWidth, layerHeight, layerPadding, contentWidth, contentHeight);
        }

        LayerState(int layerWidth, int layerHeight, Rect layerPadding,
                   float contentWidth, float contentHeight,
                   CenterAndScale centerAndScale) {
            this.layerWidth = layerWidth;
            this.layerHeight = layerHeight;
            this.layerPadding = layerPadding;
            this.contentWidth = contentWidth;
            this.contentHeight = contentHeight;
            this.centerAndScale = centerAndScale;
            // The content rectangle is placed at origin 0,0 in client coordinates, so padding is
            // not part of it.
            contentClientRect = Math2D.uniformRect(contentWidth, contentHeight, 0, 0, getLayerClientWidth(), getLayerClientHeight());
            transform = ScaleTranslation.fromCenterAndScale(contentClientRect, centerAndScale);
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them: two ints, the Rect,
         * two floats, then the CenterAndScale.
         */
        LayerState(Parcel in) {
            layerWidth = in.readInt();
            layerHeight = in.readInt();
            layerPadding = in.readParcelable(Rect.class.getClassLoader());
            contentWidth = in.readFloat();
            contentHeight = in.readFloat();
            centerAndScale = in.readParcelable(CenterAndScale.class.getClassLoader());

            contentClientRect = Math2D.uniformRect(contentWidth, contentHeight, 0, 0, getLayerClientWidth(), getLayerClientHeight());
            transform = ScaleTranslation.fromCenterAndScale(contentClientRect, centerAndScale);
        }

        /**
         * Returns a copy with new padding, so the content rectangle and transform are recomputed
         * for the new client area.
         */
        LayerState replacePadding(Rect padding) {
            return new LayerState(layerWidth, layerHeight,
                    padding,
                    contentWidth, contentHeight,
                    centerAndScale);
        }

        /**
         * Returns a copy with a new center and scale; the sizes and padding are kept and the
         * transform is recomputed.
         */
        LayerState replaceCenterAndScale(CenterAndScale replace) {
            return new LayerState(layerWidth, layerHeight,
                    layerPadding,
                    contentWidth, contentHeight,
                    replace);
        }

        @Override
        public String toString() {
            return "LayerState{" +
                    "layerWidth=" + layerWidth +
                    ", layerHeight=" + layerHeight +
                    ", layerPadding=" + layerPadding +
                    ", contentWidth=" + contentWidth +
                    ", contentHeight=" + contentHeight +
                    ", centerAndScale=" + centerAndScale +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Only the inputs are written; the constructor that reads a Parcel rebuilds the derived
         * rectangle and transform.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(layerWidth);
            out.writeInt(layerHeight);
            out.writeParcelable(layerPadding, 0);
            out.writeFloat(contentWidth);
            out.writeFloat(contentHeight);
            out.writeParcelable(centerAndScale, 0);
        }

        public static final Parcelable.Creator<LayerState> CREATOR = new Parcelable.Creator<LayerState>() {
            @Override
            public LayerState createFromParcel(Parcel in) {
                return new LayerState(in);
            }

            @Override
            public LayerState[] newArray(int size) {
                return new LayerState[size];
            }
        };
    }

    /**
     * Describes one move of the page: either an eased animation from mFrom to mTo over a duration,
     * or, once fling() is called, a set of OverScroller parameters whose settled target is mTo. A
     * null mFrom means the animation starts from wherever the page is on its first animated frame.
     */
    private static final class LayerTransition {
        private CenterAndScale mFrom;
        private final CenterAndScale mTo;
        private final long mDurationNanoTime;
        private boolean mIsFling;
        private int mFlingStartX;
        private int mFlingStartY;
        private int mFlingVelocityX;
        private int mFlingVelocityY;
        private int mFlingMinX;
        private int mFlingMaxX;
        private int mFlingMinY;
        private int mFlingMaxY;
        private int mFlingOverX;
        private int mFlingOverY;

        LayerTransition(CenterAndScale from,
                        CenterAndScale to,
                        long durationNanoTime) {
            mFrom = from;
            mTo = to;
            mDurationNanoTime = durationNanoTime;
        }

        /**
         * A zero-duration transition: getTransform returns the target immediately.
         */
        LayerTransition(CenterAndScale to) {
            this(to, to, 0);
        }

        /**
         * With duration 0 the start equals the target. With a positive duration the start stays
         * null until getTransform resolves it.
         */
        LayerTransition(CenterAndScale to, long durationNanoTime) {
            this(durationNanoTime == 0 ? to : null, to, durationNanoTime);
        }

        static LayerTransition getIdentity() {
            return new LayerTransition(CenterAndScale.IDENTITY);
        }

        boolean hasDuration() {
            return mDurationNanoTime > 0;
        }

        /**
         * Both ends are inclusive: for a 300 ms transition, an elapsed time of exactly 300,000,000
         * ns still counts as in progress, and any larger value does not.
         */
        boolean inTransition(long elapsed) {
            return 0 <= elapsed && elapsed <= mDurationNanoTime;
        }

        /**
         * Without a duration the target is returned as is. Otherwise the start is fixed on the
         * first call from the state passed in, so a transition queued while another is running
         * begins from the page's actual position. Each of the four components is then interpolated
         * with the same eased fraction.
         */
        CenterAndScale getTransform(long elapsed, LayerState currentState) {
            if (!hasDuration()) {
                return mTo;
            }
            if (mFrom == null) {
                mFrom = currentState.centerAndScale;         // 最後のstartを起点とする
            }
            float normalized = Math2D.quadraticEaseOut(elapsed, mDurationNanoTime, 0, 1);
            float scaleX = Math2D.lerp(mFrom.scaleX, mTo.scaleX, normalized);
            float scaleY = Math2D.lerp(mFrom.scaleY, mTo.scaleY, normalized);
            float centerX = Math2D.lerp(mFrom.centerX, mTo.centerX, normalized);
            float centerY = Math2D.lerp(mFrom.centerY, mTo.centerY, normalized);
            return new CenterAndScale(centerX, centerY, scaleX, scaleY);
        }

        CenterAndScale getTargetTransform() {
            return mTo;
        }

        /**
         * These are stored as the ten arguments of OverScroller.fling, in that order, and
         * updateTransform forwards them unchanged.
         */
        void fling(int startX, int startY,
                   int velocityX, int velocityY,
                   int minX, int maxX,
                   int minY, int maxY,
                   int overX, int overY) {
            mFlingStartX = startX;
            mFlingStartY = startY;
            mFlingVelocityX = velocityX;
            mFlingVelocityY = velocityY;
            mFlingMinX = minX;
            mFlingMaxX = maxX;
            mFlingMinY = minY;
            mFlingMaxY = maxY;
            mFlingOverX = overX;
            mFlingOverY = overY;
            mIsFling = true;
        }

        /**
         * updateTransform uses this to decide whether the page follows the scroller or the eased
         * animation.
         */
        boolean isFling() {
            return mIsFling;
        }

        int getFlingStartX() {
            return mFlingStartX;
        }

        int getFlingStartY() {
            return mFlingStartY;
        }

        int getFlingVelocityX() {
            return mFlingVelocityX;
        }

        int getFlingVelocityY() {
            return mFlingVelocityY;
        }

        int getFlingMinX() {
            return mFlingMinX;
        }

        int getFlingMaxX() {
            return mFlingMaxX;
        }

        int getFlingMinY() {
            return mFlingMinY;
        }

        int getFlingMaxY() {
            return mFlingMaxY;
        }

        int getFlingOverX() {
            return mFlingOverX;
        }

        int getFlingOverY() {
            return mFlingOverY;
        }
    }

    /**
     * Tracks a single manipulation from beginManipulation to endManipulation. During it,
     * mPrevTransform accumulates pan and pinch deltas in pixel space without clamping, while every
     * returned LayerTransition carries a bounded view of that transform. The limit flags describe
     * only the most recent delta.
     */
    private static final class Accumulator {
        /**
         * About 33.3 ms, exactly twice RunnerState's TRANSITION_OFFSET_NANO_TIME; this is the
         * short transition that smooths each drag or pinch step.
         */
        private static final long MANIPULATION_DELTA_TRANSITION_NANO_TIME = 33333332;
        /**
         * 300 ms; this is the settle transition at the end of a gesture, and also the duration of
         * source zoom requests.
         */
        private static final long MANIPULATION_END_TRANSITION_NANO_TIME = 300000000;
        /**
         * MIN_SCALE and MAX_SCALE bound the scale the page settles to when a gesture ends; the
         * LIMIT values below bound it during a pinch.
         */
        private static final float MIN_SCALE = 1;
        private static final float MAX_SCALE = 20;
        /**
         * During a pinch the scale may briefly reach 40 or drop to 0.01 before clip() brings it
         * back into the 1 to 20 range.
         */
        private static final float LIMIT_MAX_SCALE = 40.0f;
        private static final float LIMIT_MIN_SCALE = 0.01f;

        private boolean mIsManipulating;
        private boolean mHasFling;
        private boolean mIsScaling;
        private boolean mIsScaleExperienced;
        private boolean mIsDetectReachLimitX;
        private boolean mIsDetectReachLimitY;
        private boolean mIsDetectReachLimitScale;
        private boolean mIsHandled;
        private float mPrevFocusX;
        private float mPrevFocusY;
        private float mVelocityX;
        private float mVelocityY;
        private LayerState mLayerState = LayerState.EMPTY;
        private ScaleTranslation mPrevTransform = ScaleTranslation.IDENTITY;

        /**
         * Returns the multiplier that keeps cur × multiplier within the range min to max. For
         * example, cur 30 with next 2 gives 40/30 ≈ 1.33, landing exactly on 40. When cur is
         * almost zero, both bounds become 1 and the result is forced to 1.
         */
        private static float clipDeltaScale(float min, float max, float cur, float next) {
            float minScale = Math2D.isAlmostZero(cur) ? 1 : min / cur;
            float maxScale = Math2D.isAlmostZero(cur) ? 1 : max / cur;
            float clippedScale = Math.min(maxScale, next);
            return Math.max(minScale, clippedScale);
        }

        /**
         * contentRect is scaled but not translated. If the view is wider than the content by more
         * than half a pixel, the content is centered. Otherwise translateX is clamped so neither
         * edge comes inside the view. For example, with a view width of 1000 and content spanning
         * 0 to 2000, the range is -1000 to 0, so 200 becomes 0.
         */
        private static float clipTranslateX(float viewWidth, RectF contentRect, float translateX) {
            float leftShift = -contentRect.left;
            float rightShift = -contentRect.right + viewWidth;
            if (viewWidth - contentRect.width() > 0.5) {
                return viewWidth * 0.5f - contentRect.centerX();
            }
            float shiftMin = Math.min(leftShift, rightShift);
            float shiftMax = Math.max(leftShift, rightShift);
            float clipMin = Math.min(shiftMax, translateX);
            return Math.max(shiftMin, clipMin);
        }

        /**
         * The vertical counterpart of clipTranslateX: leftShift and rightShift here hold the top
         * and bottom shifts.
         */
        private static float clipTranslateY(float viewHeight, RectF contentRect, float translateY) {
            float leftShift = -contentRect.top;
            float rightShift = -contentRect.bottom + viewHeight;
            if (viewHeight - contentRect.height() > 0.5) {
                return viewHeight * 0.5f - contentRect.centerY();
            }
            float shiftMin = Math.min(leftShift, rightShift);
            float shiftMax = Math.max(leftShift, rightShift);
            float clipMin = Math.min(shiftMax, translateY);
            return Math.max(shiftMin, clipMin);
        }

        /**
         * Returns the factor that brings scale into the range min to max. For example, 0.5 with a
         * minimum of 1 gives 2, 25 with a maximum of 20 gives 0.8, and any value in range gives 1.
         */
        private static float getClippingScale(float min, float max, float scale) {
            if (scale < min) {
                return Math2D.isAlmostZero(scale) ? 1 : min / scale;
            } else if (scale > max) {
                return Math2D.isAlmostZero(scale) ? 1 : max / scale;
            }
            return 1;
        }

        /**
         * The center fields are used as fractions of the content size to find a focus point,
         * contentLeft and contentTop. The clipping factor is chosen from scaleY alone and applied
         * to both axes, which keeps the aspect ratio. The shiftOrigin terms reduce to -contentLeft
         * × clippedScaleX, so the proposed translation puts the scaled focus point at the
         * rectangle's center before clipTranslateX and clipTranslateY bound it.
         */
        static CenterAndScale clip(CenterAndScale status, int width, int height, RectF contentClientRect) {
            // contentがレイヤーに収まる場合、仮想contentを中心にsnapする

            float contentWidth = contentClientRect.width();
            float contentHeight = contentClientRect.height();
            float scaledWidth = contentWidth * status.centerX;
            float scaledHeight = contentHeight * status.centerY;
            float contentLeft = contentClientRect.left + scaledWidth;
            float contentTop = contentClientRect.top + scaledHeight;

            float contentCenterX = contentClientRect.centerX();
            float contentCenterY = contentClientRect.centerY();

            float clippingScale = getClippingScale(MIN_SCALE, MAX_SCALE, status.scaleY);
            float clippedScaleX = status.scaleX * clippingScale;
            float clippedScaleY = status.scaleY * clippingScale;
            ScaleTranslation virtualScale = new ScaleTranslation(clippedScaleX, clippedScaleY, 0, 0);
            RectF clippedContentRect = virtualScale.transformRect(contentClientRect);

            float shiftOriginX = (contentCenterX - contentLeft - contentCenterX) * clippedScaleX;
            float shiftOriginY = (contentCenterY - contentTop - contentCenterY) * clippedScaleY;
            float clippedContentOriginX = shiftOriginX + contentCenterX;
            float clippedContentOriginY = shiftOriginY + contentCenterY;

            ScaleTranslation clipped =
                    new ScaleTranslation(
                            clippedScaleX,
                            clippedScaleY,
                            clipTranslateX(width, clippedContentRect, clippedContentOriginX),
                            clipTranslateY(height, clippedContentRect, clippedContentOriginY));
            return ScaleTranslation.getCenterAndScale(contentClientRect,
                    clipped.scaleX, clipped.scaleY,
                    clipped.translateX, clipped.translateY);
        }

        /**
         * Derives the client size from the padding and fits the content into it with the
         * four-argument uniformRect. reset and LayerState.clipCenterAndScale both rely on this
         * form.
         */
        static CenterAndScale clip(CenterAndScale status,
                                   int layerWidth, int layerHeight,
                                   Rect padding,
                                   float contentWidth, float contentHeight) {
            int viewWidth = layerWidth - padding.left - padding.right;
            int viewHeight = layerHeight - padding.top - padding.bottom;
            RectF viewRect = Math2D.uniformRect(contentWidth, contentHeight, viewWidth, viewHeight);
            return clip(status, viewWidth, viewHeight, viewRect);
        }

        boolean isManipulating() {
            return mIsManipulating;
        }

        boolean isDetectReachLimitX() {
            return mIsDetectReachLimitX;
        }

        boolean isDetectReachLimitY() {
            return mIsDetectReachLimitY;
        }

        boolean isDetectReachLimitScale() {
            return mIsDetectReachLimitScale;
        }

        /**
         * Starts from the displayed state and clears every per-gesture flag. The old velocity
         * values are left in place, but mHasFling gates their use.
         */
        void beginManipulation(LayerState state) {
            mLayerState = state;
            mPrevTransform = state.transform;
            mHasFling = false;
            mIsScaling = false;
            mIsScaleExperienced = false;
            mIsDetectReachLimitX = false;
            mIsDetectReachLimitY = false;
            mIsDetectReachLimitScale = false;
            mIsManipulating = true;
            mIsHandled = false;
        }

        /**
         * Always returns the 300 ms settle transition from clip(). A fling is attached only when a
         * delta was handled, a fling velocity arrived, and the last delta hit no scale, X or Y
         * limit. The fling bounds are computed with the same rules as clipTranslateX and
         * clipTranslateY, in pixel space at the settled scale. overX and overY are the distances
         * by which the settled translation lies outside those bounds.
         */
        LayerTransition endManipulation() {
            mIsManipulating = false;

            LayerTransition transition = clip();

            if (mIsHandled &&
                    !isDetectReachLimitScale() &&
                    !isDetectReachLimitX() &&
                    !isDetectReachLimitY() &&
                    mHasFling) {
                int viewWidth = mLayerState.getLayerClientWidth();
                int viewHeight = mLayerState.getLayerClientHeight();

                final ScaleTranslation normalizedTransform
                        = ScaleTranslation.fromCenterAndScale(mLayerState.contentClientRect, transition.getTargetTransform());
                final ScaleTranslation modifier = new ScaleTranslation(
                        normalizedTransform.scaleX,
                        normalizedTransform.scaleY,
                        0,
                        0);
                RectF contentRect = modifier.transformRect(mLayerState.contentClientRect);

                int minX;
                int maxX;
                if (viewWidth - contentRect.width() > 0.5) {
                    minX = maxX = Math.round(viewWidth * 0.5f - contentRect.centerX());
                } else {
                    minX = Math.round(Math.min(-contentRect.left, -contentRect.right + viewWidth));
                    maxX = Math.round(Math.max(-contentRect.left, -contentRect.right + viewWidth));
                }
                int overX = Math.round(
                        Math.max(minX, Math.min(maxX, normalizedTransform.translateX)) - normalizedTransform.translateX);
                int minY;
                int maxY;
                if (viewHeight - contentRect.height() > 0.5) {
                    minY = maxY = Math.round(viewHeight * 0.5f - contentRect.centerY());
                } else {
                    minY = Math.round(Math.min(-contentRect.top, -contentRect.bottom + viewHeight));
                    maxY = Math.round(Math.max(-contentRect.top, -contentRect.bottom + viewHeight));
                }
                int overY = Math.round(
                        Math.max(minY, Math.min(maxY, normalizedTransform.translateY)) - normalizedTransform.translateY);

                transition.fling(
                        Math.round(normalizedTransform.translateX), Math.round(normalizedTransform.translateY),
                        Math.round(mVelocityX), Math.round(mVelocityY),
                        minX, maxX,
                        minY, maxY,
                        Math.abs(overX), Math.abs(overY));
            }

            return transition;
        }

        /**
         * A fling that arrives without an active manipulation is dropped.
         */
        void setFling(float velocityX, float velocityY) {
            if (!mIsManipulating) {
                return;
            }
            mVelocityX = velocityX;
            mVelocityY = velocityY;
            mHasFling = true;
        }

        /**
         * Remembers the focus point so the first scale call sees no focus movement.
         */
        void beginScaling(float focusX, float focusY) {
            if (!mIsManipulating) {
                return;
            }
            mPrevFocusX = focusX;
            mPrevFocusY = focusY;
            mIsScaling = true;
            mIsScaleExperienced = true;
        }

        void endScaling() {
            if (!mIsManipulating) {
                return;
            }
            mIsScaling = false;
        }

        /**
         * Outside a pan, this re-issues the current working transform as a zero-duration
         * transition. Otherwise the deltas are subtracted from the unclamped working translation;
         * for example, translateX 100 with deltaX 30 becomes 70.
         */
        LayerTransition translate(float deltaX, float deltaY, boolean withAbsorb) {
            if (!mIsManipulating || mIsScaling) {
                return new LayerTransition(mPrevTransform.getCenterAndScale(mLayerState.contentClientRect));
            }
            mIsHandled = true;

            float translateX = mPrevTransform.translateX - deltaX;
            float translateY = mPrevTransform.translateY - deltaY;
            mPrevTransform = new ScaleTranslation(mPrevTransform.scaleX, mPrevTransform.scaleY, translateX, translateY);

            return detectLimitAndReport(withAbsorb);
        }

        /**
         * Zooms around the focus point in client coordinates (focus minus padding) and pans by any
         * movement of the focus. The formula amounts to t' = s × (t − f) + f + dx with f = focusX
         * − padding.left. For example, with t = 0, f = 100 and s = 2, t' is −100, so the content
         * point at 100 maps to 100 × 2 − 100 = 100 and stays under the finger.
         */
        LayerTransition scale(float focusX, float focusY, float scale, boolean withAbsorb) {
            if (!mIsManipulating || !mIsScaling) {
                return new LayerTransition(mPrevTransform.getCenterAndScale(mLayerState.contentClientRect));
            }
            mIsHandled = true;

            float dx = focusX - mPrevFocusX;
            float dy = focusY - mPrevFocusY;
            mPrevFocusX = focusX;
            mPrevFocusY = focusY;

            float clippedScale = clipDeltaScale(LIMIT_MIN_SCALE, LIMIT_MAX_SCALE, mPrevTransform.scaleY, scale);
            float scaleX = mPrevTransform.scaleX * clippedScale;
            float scaleY = mPrevTransform.scaleY * clippedScale;

            float translateX = (-focusX + mLayerState.layerPadding.left) * clippedScale + mPrevTransform.translateX * clippedScale + dx + focusX - mLayerState.layerPadding.left;
            float translateY = (-focusY + mLayerState.layerPadding.top) * clippedScale + mPrevTransform.translateY * clippedScale + dy + focusY - mLayerState.layerPadding.top;
            mPrevTransform = new ScaleTranslation(scaleX, scaleY, translateX, translateY);

            return detectLimitAndReport(withAbsorb);
        }

        /**
         * Clamps the working translation against the bounds at the current scale without changing
         * mPrevTransform, and sets a limit flag for each axis the clamp moved. The returned
         * position shows 10 percent of the overshoot. For example, 200 px past the edge is shown
         * as 20 px. This applies on Y always and on X only when withAbsorb is set.
         */
        private LayerTransition detectLimitAndReport(boolean withAbsorb) {
            final ScaleTranslation modifier = mPrevTransform.scaleOnly();
            RectF scaledRect = modifier.transformRect(mLayerState.contentClientRect);

            float leftTranslateX = clipTranslateX(mLayerState.getLayerClientWidth(), scaledRect, mPrevTransform.translateX);
            float diffX = mPrevTransform.translateX - leftTranslateX;
            mIsDetectReachLimitX = !Math2D.isAlmostZero(diffX);

            float flexibleX = withAbsorb ? leftTranslateX + diffX * 0.1f : leftTranslateX;

            float leftTranslateY = clipTranslateY(mLayerState.getLayerClientHeight(), scaledRect, mPrevTransform.translateY);
            float diffY = mPrevTransform.translateY - leftTranslateY;
            mIsDetectReachLimitY = !Math2D.isAlmostZero(diffY);

            float flexibleY = leftTranslateY + diffY * 0.1f;
            CenterAndScale centerAndScale = ScaleTranslation.getCenterAndScale(mLayerState.contentClientRect,
                    mPrevTransform.scaleX, mPrevTransform.scaleY,
                    flexibleX, flexibleY);
            return new LayerTransition(centerAndScale, MANIPULATION_DELTA_TRANSITION_NANO_TIME);
        }

        /**
         * Flags a scale outside 1 to 20, which blocks the fling, then returns a 300 ms transition
         * to the bounded position.
         */
        private LayerTransition clip() {
            mIsDetectReachLimitScale = (1.0f > mPrevTransform.scaleY || mPrevTransform.scaleY > MAX_SCALE);
            return new LayerTransition(
                    clip(mPrevTransform.getCenterAndScale(mLayerState.contentClientRect),
                            mLayerState.getLayerClientWidth(), mLayerState.getLayerClientHeight(),
                            mLayerState.contentClientRect),
                    MANIPULATION_END_TRANSITION_NANO_TIME);
        }

        /**
         * Both of these report false once the manipulation has ended, even though the underlying
         * flags keep their values.
         */
        boolean isScaling() {
            return mIsManipulating && mIsScaling;
        }

        boolean isScaleExperienced() {
            return mIsManipulating && mIsScaleExperienced;
        }

        boolean isHandled() {
            return mIsHandled;
        }
    }

    /**
     * Owns the displayed LayerState and the running animation or fling. Writers take the write
     * lock and getters take the read lock. Gesture code only queues a LayerTransition in
     * mTransitionRequest, and a newer request overwrites an older one not yet consumed.
     * updateTransform consumes at most one request per frame and publishes the new state.
     */
    private static final class RunnerState {
        /**
         * About 16.7 ms; each eased transition's start time is moved this far back, so its first
         * frame already shows progress.
         */
        private static final long TRANSITION_OFFSET_NANO_TIME = 16666666;
        /**
         * 300 ms; deactivate uses this duration for the animation back to identity.
         */
        private static final long INVALIDATE_TRANSITION_NANO_TIME = 300000000L;

        private final FlipPageSource mSource;
        private final OverScroller mScroller;
        private final ReadWriteLock mLock;
        private final AtomicReference<LayerState> mCurrentState;

        private LayerTransition mTransition;
        private long mTransitionStartNanoTime;
        private long mTransitionLastNanoTime;
        private boolean mInTransition;
        private boolean mIsReadied;
        private final AtomicReference<LayerTransition> mTransitionRequest;
        private volatile boolean mIsFling;
        private volatile boolean mUseTransition;
        private boolean mIsDirty;
        private OnTransformChangedListener mListener;

        private RunnerState(Context context, FlipPageSource source) {
            mSource = source;
            mTransition = LayerTransition.getIdentity();
            mTransitionRequest = new AtomicReference<>(null);
            mLock = new ReentrantReadWriteLock();
            mCurrentState = new AtomicReference<>(LayerState.EMPTY);
            mScroller = new OverScroller(context);
        }

        boolean isReadied() {
            return mIsReadied;
        }

        void clearDirty() {
            mIsDirty = false;
        }

        /**
         * The restored sizes and padding stay in effect until the next reset replaces them with
         * the live surface values.
         */
        void restoreLayerState(LayerState state) {
            mLock.writeLock().lock();
            try {
                mCurrentState.set(state);
            } finally {
                mLock.writeLock().unlock();
            }
        }

        /**
         * Clears the readied flag and stops any fling in progress; the stored state and queued
         * request are kept.
         */
        void invalidate() {
            mLock.writeLock().lock();
            try {
                mIsReadied = false;
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    mScroller.forceFinished(true);
                }
            } finally {
                mLock.writeLock().unlock();
            }
        }

        /**
         * Stops any fling or eased animation and rebuilds the state for the new surface with the
         * source's current content size. The old center and scale are pulled into the new bounds
         * and held with a zero-duration transition. A queued request is not cleared, so it still
         * applies on the next frame.
         */
        void reset(int layerWidth, int layerHeight, Rect padding, ZoomReporter reporter) {
            mLock.writeLock().lock();
            try {
                LoiLog.d("reset " + mCurrentState.get());
                mIsFling = false;
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    mScroller.forceFinished(true);
                }
                mUseTransition = false;
                CenterAndScale clipped = Accumulator.clip(
                        mCurrentState.get().centerAndScale,
                        layerWidth, layerHeight,
                        padding, mSource.getContentWidth(), mSource.getContentHeight());
                final LayerState nextState = new LayerState(
                        layerWidth, layerHeight,
                        padding, mSource.getContentWidth(), mSource.getContentHeight(),
                        clipped);
                mCurrentState.set(nextState);
                mTransition = new LayerTransition(clipped);
                reporter.report();
                mIsDirty = true;
                mIsReadied = true;
            } finally {
                mLock.writeLock().unlock();
            }
        }

        /**
         * Compares by reference and returns true only when the listener changed, so onNextFrame
         * notifies a new listener once.
         */
        boolean setTransformListener(OnTransformChangedListener newListener) {
            if (mListener == newListener) {
                return false;
            }
            mListener = newListener;
            return true;
        }

        void notifyCurrentTransform() {
            if (mListener != null) {
                mListener.onFlipPageTransformChanged();
            }
        }

        /**
         * Runs once per frame and returns true when the state changed and has not yet been drawn.
         * It first handles a padding change, then applies any queued request, then advances the
         * fling, the eased animation, or the idle transition. It publishes nextState at the end.
         * The returned flag stays true until clearDirty runs after a draw.
         */
        boolean updateTransform(long elapsed, Rect layerPadding, ZoomReporter reporter) {
            mLock.writeLock().lock();
            try {
                LayerState curState = mCurrentState.get();
                LayerState nextState = curState;
                LayerTransition request = mTransitionRequest.getAndSet(null);
                // A padding change stops any fling or animation, because both were computed for
                // the old client area.
                if (!curState.layerPadding.equals(layerPadding)) {      // padding
                    mIsDirty = true;
                    mIsFling = false;
                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                        mScroller.forceFinished(true);
                    }
                    mUseTransition = false;
                    ScaleTranslation cur = curState.transform;
                    nextState = nextState.replacePadding(layerPadding);
                    if (request == null) {      // requestがまだなら
                        // The old pixel transform is re-expressed in the new content rectangle, so
                        // the view starts from where it was and then animates over 300 ms to the
                        // bounded position.
                        CenterAndScale replace = cur.getCenterAndScale(nextState.contentClientRect);
                        CenterAndScale clip = Accumulator.clip(
                                nextState.centerAndScale,
                                nextState.getLayerClientWidth(), nextState.getLayerClientHeight(),
                                nextState.contentClientRect);
                        request = new LayerTransition(replace, clip, Accumulator.MANIPULATION_END_TRANSITION_NANO_TIME);
                    }
                }

                if (request != null) {
                    mTransition = request;
                    mIsFling = request.isFling();
                    if (mIsFling) { // fling request
                        mScroller.forceFinished(true);
                        mScroller.fling(
                                request.getFlingStartX(), request.getFlingStartY(),
                                request.getFlingVelocityX(), request.getFlingVelocityY(),
                                request.getFlingMinX(), request.getFlingMaxX(),
                                request.getFlingMinY(), request.getFlingMaxY(),
                                request.getFlingOverX(), request.getFlingOverY());
                        // The state jumps to the fling's settled target first; the scroller starts
                        // from that target's translation, so the scale does not change during the
                        // fling.
                        nextState = nextState.replaceCenterAndScale(request.getTargetTransform());
                        reporter.report();
                    } else {    // direct transition request
                        mUseTransition = request.hasDuration();
                        if (!mScroller.isFinished()) {
                            mScroller.abortAnimation();
                            mScroller.forceFinished(true);
                        }
                    }
                    // Clearing the timing values makes the next eased transition take its start
                    // time from the current frame.
                    mInTransition = false;
                    mTransitionLastNanoTime = 0;
                    mTransitionStartNanoTime = 0;
                    mIsDirty = true;
                }

                if (mIsFling) {
                    if (mScroller.computeScrollOffset()) {
                        int currX = mScroller.getCurrX();
                        int currY = mScroller.getCurrY();

                        // The scroller supplies only the translation; the scale is taken from the
                        // current state.
                        CenterAndScale replace = ScaleTranslation.getCenterAndScale(
                                nextState.contentClientRect,
                                nextState.transform.scaleX, nextState.transform.scaleY,
                                currX, currY);
                        if (!replace.equals(nextState.centerAndScale)) {
                            nextState = nextState.replaceCenterAndScale(replace);
                            reporter.report();
                            mIsDirty = true;
                        }
                    } else {        // finish fling
                        mIsFling = false;
                        // Once the scroller finishes, the final position is held with a
                        // zero-duration transition.
                        mTransition = new LayerTransition(nextState.centerAndScale);
                        reporter.report();
                    }
                } else if (mUseTransition) {
                    if (!mInTransition) {
                        // The start is moved one offset back; for example, a first frame at E ns
                        // gives E − 16,666,666 and an elapsed time of 16,666,666 ns.
                        mTransitionStartNanoTime = elapsed - TRANSITION_OFFSET_NANO_TIME;
                        mInTransition = true;
                    }
                    mTransitionLastNanoTime = elapsed;
                    mIsDirty = true;
                    long transitionElapsed = mTransitionLastNanoTime - mTransitionStartNanoTime;
                    // The range check happens before getTransform, so the frame that passes the
                    // duration still computes one last position and then ends the animation.
                    mUseTransition = mTransition.inTransition(transitionElapsed);
                    if (!mUseTransition) {
                        mInTransition = false;
                    }
                    CenterAndScale replace = mTransition.getTransform(transitionElapsed, nextState);
                    if (!replace.equals(nextState.centerAndScale)) {
                        nextState = nextState.replaceCenterAndScale(replace);
                        reporter.report();
                        mIsDirty = true;
                    }
                } else {
                    // When idle, the last frame's elapsed time is reused. A zero-duration
                    // transition yields its target this way, and a finished or stopped eased
                    // transition reproduces the position it last showed.
                    long transitionElapsed = mTransitionLastNanoTime - mTransitionStartNanoTime;
                    CenterAndScale replace = mTransition.getTransform(transitionElapsed, nextState);
                    if (!replace.equals(nextState.centerAndScale)) {
                        nextState = nextState.replaceCenterAndScale(replace);
                        reporter.report();
                        mIsDirty = true;
                    }
                }
                mCurrentState.set(nextState);
                return mIsDirty;
            } finally {
                mLock.writeLock().unlock();
            }
        }

        ScaleTranslation getTransform() {
            mLock.readLock().lock();
            try {
                return mCurrentState.get().transform;
            } finally {
                mLock.readLock().unlock();
            }
        }

        CenterAndScale getZoom() {
            mLock.readLock().lock();
            try {
                return mCurrentState.get().clipCenterAndScale();
            } finally {
                mLock.readLock().unlock();
            }
        }

        /**
         * Drops any queued request and stops both the eased animation and the reading of fling
         * positions; the scroller is left running but its positions are ignored. The stored state
         * is returned so a new gesture starts from what is currently shown.
         */
        LayerState stopTransition() {
            mLock.writeLock().lock();
            try {
                mTransitionRequest.set(null);
                mUseTransition = false;
                mIsFling = false;
                return mCurrentState.get();
            } finally {
                mLock.writeLock().unlock();
            }
        }

        /**
         * Overwrites any request not yet consumed; only the latest one reaches updateTransform.
         */
        void setTransition(LayerTransition transition) {
            mLock.writeLock().lock();
            try {
                mTransitionRequest.set(transition);
            } finally {
                mLock.writeLock().unlock();
            }
        }

        /**
         * Queues a 300 ms eased transition back to the identity center and scale.
         */
        void resetTransition() {
            setTransition(new LayerTransition(CenterAndScale.IDENTITY, INVALIDATE_TRANSITION_NANO_TIME));
        }
    }

    /**
     * The listener is called from setOnPageTransformChangedListener and from onNextFrame whenever
     * the transform changed or the listener was swapped.
     */
    interface OnTransformChangedListener {
        // ページの transform が変わったことを通知する
        public void onFlipPageTransformChanged();
    }
}
