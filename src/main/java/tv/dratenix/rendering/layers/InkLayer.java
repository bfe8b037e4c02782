/*
 * Turns single-finger scroll gestures into ink strokes held by an InkObjectManager, and renders
 * them each frame through two shared offscreen bitmaps. Touch input passes through the
 * Accumulator, which buffers points until the finger has moved about 3 mm. It then builds a stroke
 * tracker, replays the buffered points and streams later events into the manager; onScrollEnd
 * closes the stroke. onReset must run before frames are drawn. onPrepareFrame fills either a
 * fit-size cache or a zoom-resolution cache, and onDrawFrame blits the matching one, then draws
 * uncacheable paths directly. History persists as JSON in a Bundle, while dirty objects are pushed
 * back to the source in feedback.
 */
package tv.dratenix.rendering.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.locks.ReentrantLock;

import tv.dratenix.rendering.ink.InkObjectDataSet;
import tv.dratenix.rendering.ink.InkObjectManager;
import tv.dratenix.rendering.ink.InkStrokeTracker;
import tv.dratenix.rendering.ink.InkStrokeTrackers;
import tv.dratenix.rendering.ink.StrokePoint;
import tv.dratenix.rendering.utils.AnimationState;
import tv.dratenix.rendering.utils.FrameEvent;
import tv.dratenix.rendering.utils.FrameInvalidator;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.DisplayCalibration;
import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

/**
 * 描画のためのレイヤです。
 *
 */
public final class InkLayer extends BaseUILayer<CanvasProxy> implements DrawLayer {
    /**
     * Supplies the content and canvas sizes used for transforms and ink width, and restores and
     * stores the ink data set.
     */
    private final InkLayerSource mSource;
    private final DrawController mController;
    /**
     * Keys into the context's shared offscreens of the fit-size cache and the zoom-resolution
     * cache.
     */
    private final String mFitOffscreenKey;
    private final String mZoomOffscreenKey;
    /**
     * Bundle key under which saveStateTo writes, and restoreStateFrom reads, the history JSON.
     */
    private final String mTag;
    /**
     * Holds the screen rect and the layer and source transforms; both the touch handlers and the
     * frame code read it.
     */
    private final RunnerState mRunnerState;
    private final Accumulator mAccumulator;
    private final float mDensity;
    private final InkObjectManager mObjectManager;
    /**
     * Begun at the start of onPrepareFrame and ended at the end of onDrawFrame; onNextFrame asks
     * for a frame while it is signaled.
     */
    private final FrameEvent mDirtyEvent;
    /**
     * Invalidate/update pair for the fit cache: invalidate clears the bitmap and restarts its seek
     * point, and update draws objects into it.
     */
    private final FrameEvent mFitInvalidateEvent;
    private final FrameEvent mFitUpdateEvent;
    /**
     * Same pair for the zoom cache, used only once zoomed in past 1x on both axes and no longer
     * animating.
     */
    private final FrameEvent mZoomInvalidateEvent;
    private final FrameEvent mZoomUpdateEvent;
    /**
     * Per-cache progress markers passed to drawTo. Each is reset whenever its cache is cleared,
     * and its isEmpty() decides whether that cache is blitted at all.
     */
    private final InkObjectManager.SeekPoint mFitSeekPoint;
    private final InkObjectManager.SeekPoint mZoomSeekPoint;
    /**
     * Filled by drawTo and drawn straight onto the screen canvas every frame, above whichever
     * cached bitmap was blitted.
     */
    private final InkObjectManager.PathSet mUncacheable;
    /**
     * Marked animating when the layer transform changes between frames, and asked to stop when the
     * transform stays the same.
     */
    private final AnimationState mAnimationState;
    /**
     * Not tied to the invalidator; it signals that the zoom bitmap must be rebuilt by scaling up
     * the fit bitmap.
     */
    private final FrameEvent mAnimationUpdateEvent;
    /**
     * Borrowed from the context's shared offscreens in onReset and dropped in onInvalidate; they
     * are valid only between the two.
     */
    private Bitmap mFitOffscreenBitmap;
    private Canvas mFitOffscreenCanvas;
    private Bitmap mZoomOffscreenBitmap;
    private Canvas mZoomOffscreenCanvas;
    /**
     * Filtering paint for upscaling past 2x, and non-filtering paint for other blits.
     */
    private Paint mFilterPaint;
    private Paint mNoFilterPaint;

    public InkLayer(
            final Context context,
            final InkLayerSource source,
            final DrawController controller,
            final String fitOffscreenKey,
            final String zoomOffscreenKey,
            final String tag) {

        super();

        mSource = source;
        mController = controller;
        mFitOffscreenKey = fitOffscreenKey;
        mZoomOffscreenKey = zoomOffscreenKey;
        mTag = tag;
        mRunnerState = new RunnerState(mSource);
        mAccumulator = new Accumulator(context);

        mDensity = context
                .getResources()
                .getDisplayMetrics()
                .density;

        // The object manager receives this same invalidator, which owns the dirty, fit and zoom
        // events created here.
        final FrameInvalidator invalidator = new FrameInvalidator();
        mDirtyEvent = invalidator.addUpdateEvent();

        mFitInvalidateEvent = invalidator.addInvalidateEvent();
        mFitUpdateEvent = invalidator.addUpdateEvent();

        mZoomInvalidateEvent = invalidator.addInvalidateEvent();
        mZoomUpdateEvent = invalidator.addUpdateEvent();

        mObjectManager = new InkObjectManager(invalidator);
        mFitSeekPoint = new InkObjectManager.SeekPoint();
        mZoomSeekPoint = new InkObjectManager.SeekPoint();
        mUncacheable = new InkObjectManager.PathSet();
        mAnimationState = new AnimationState();
        mAnimationUpdateEvent = new FrameEvent();

        // Registration happens before restoring, so the notifyStateChanged issued by merge comes
        // from a layer the controller already knows.
        mController.registerLayer(this);

        final InkObjectDataSet dataSet = mSource.tryRestore();
        if (dataSet != null) {
            merge(dataSet);
            // Clearing dirty marks keeps restored objects from being handed back to the source by
            // the next feedback.
            mObjectManager.clearDirty();
        }
    }

    @Override
    public boolean isRendering() {
        return true;
    }

    @Override
    public void saveStateTo(final Bundle outState) throws IOException {
        LoiLog.d("save");

        try (final StringWriter writer = new StringWriter();
             final JsonWriter jsonWriter = new JsonWriter(writer)) {
            mObjectManager.saveHistoryTo(jsonWriter);
            jsonWriter.flush();

            outState.putString(mTag, writer.toString());
        }
    }

    @Override
    public void restoreStateFrom(final Bundle savedState) throws IOException {
        LoiLog.d("restore");

        if (savedState == null) {
            return;
        }

        final String serialized = savedState.getString(mTag);

        if (serialized != null) {
            try (final StringReader reader = new StringReader(serialized);
                 final JsonReader jsonReader = new JsonReader(reader)) {
                mObjectManager.restoreHistoryFrom(jsonReader);
            }

            LoiLog.d("canUndo=" + mObjectManager.canUndo() + ", " + "canRedo=" + mObjectManager.canRedo() + ", " + "canClear=" + mObjectManager.canClear());
            mController.notifyStateChanged(this);
        }
    }

    private void merge(final InkObjectDataSet dataSet) {
        mObjectManager.merge(dataSet);
        mController.notifyStateChanged(this);
    }

    @Override
    public void feedback() {
        final InkObjectDataSet dataSet = mObjectManager.saveDirtyDataSet(
                mSource.getCanvasWidth(),
                mSource.getCanvasHeight());

        if (dataSet != null) {
            LoiLog.d("feedback");
            mSource.store(dataSet);
        }
    }

    @Override
    protected void onRecycle() {
        LoiLog.d("cleaning.");

        mController.unregisterLayer(this);
    }

    @Override
    public boolean isReadied() {
        return mRunnerState.isReadied();
    }

    @Override
    protected void onInvalidate() {
        mRunnerState.invalidate();
        mFilterPaint = null;
        mNoFilterPaint = null;
        mFitOffscreenCanvas = null;
        mFitOffscreenBitmap = null;
        mZoomOffscreenCanvas = null;
        mZoomOffscreenBitmap = null;
    }

    @Override
    protected void onReset(final long time, final CanvasProxy context) {
        mRunnerState.reset(
                context.getWidth(),
                context.getHeight());

        mFilterPaint = new Paint();
        mFilterPaint.setFilterBitmap(true);
        mFilterPaint.setAntiAlias(true);

        mNoFilterPaint = new Paint();
        mNoFilterPaint.setFilterBitmap(false);

        mFitOffscreenBitmap = context.getSharedOffscreens().get(mFitOffscreenKey);
        mFitOffscreenCanvas = new Canvas(mFitOffscreenBitmap);

        mZoomOffscreenBitmap = context.getSharedOffscreens().get(mZoomOffscreenKey);
        mZoomOffscreenCanvas = new Canvas(mZoomOffscreenBitmap);

        mAnimationState.reset();
        mAnimationUpdateEvent.set();
        mObjectManager.invalidate();
    }

    @Override
    protected boolean onNextFrame(final long time, final CanvasProxy context, final boolean abort) {
        return mDirtyEvent.isSignaled()
                || mAnimationState.isAnimating();
    }

    @Override
    protected boolean onPrepareFrame(final long time, final CanvasProxy context, final ScaleTranslation layerTransform) {
        mDirtyEvent.beginFrame();

        // A change in the transform, e.g. the scale going from 1.0 to 1.5, makes the zoom cache
        // stale and starts the animation. The next frame with the same transform lets
        // tryStopAnimation end it.
        if (!layerTransform.equals(mRunnerState.getLayerTransform())) {
            mZoomInvalidateEvent.set();
            mAnimationUpdateEvent.set();
            mAnimationState.setAnimation();
        } else {
            mAnimationState.tryStopAnimation();
        }

        mRunnerState.setLayerTransform(layerTransform);

        final ScaleTranslation sourceTransform = mRunnerState.getSourceTransform();

        // While animating or not zoomed in, render into the fit-size cache;
        // once zoomed in and settled, render strokes directly at zoom resolution.
        if (mAnimationState.isAnimating()
                || layerTransform.scaleX <= 1.0f
                || layerTransform.scaleY <= 1.0f) {

            // Clearing the fit cache resets its seek point and sets the update event, so drawTo
            // starts over from the beginning.
            if (mFitInvalidateEvent.isSignaled()) {
                mFitInvalidateEvent.beginFrame();

                mFitSeekPoint.reset();
                mFitOffscreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mFitUpdateEvent.set();

                mFitInvalidateEvent.endFrame();
            }

            if (mFitUpdateEvent.isSignaled()) {
                mFitUpdateEvent.beginFrame();

                // Only the source transform applies here, so the fit cache holds strokes at layer
                // size. save/restoreToCount keeps the transform from leaking into later draws.
                final int saveCount = mFitOffscreenCanvas.save();
                try {
                    mFitOffscreenCanvas.translate(sourceTransform.translateX, sourceTransform.translateY);
                    mFitOffscreenCanvas.scale(sourceTransform.scaleX, sourceTransform.scaleY);

                    mObjectManager.drawTo(mFitOffscreenCanvas, mFitSeekPoint, mUncacheable);
                } finally {
                    mFitOffscreenCanvas.restoreToCount(saveCount);
                }

                // Any change to the fit cache means the upscaled zoom copy has to be rebuilt.
                mAnimationUpdateEvent.set();
                mFitUpdateEvent.endFrame();
            }

            // During a zoom animation above 1x, the zoom bitmap is made by scaling the fit bitmap
            // instead of redrawing every stroke. This step is skipped while the fit seek point is
            // empty.
            if (mAnimationState.isAnimating()
                    && mAnimationUpdateEvent.isSignaled()
                    && (layerTransform.scaleX > 1.0f || layerTransform.scaleY > 1.0f)
                    && !mFitSeekPoint.isEmpty()) {

                mAnimationUpdateEvent.beginFrame();
                mZoomOffscreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                final int saveCount = mZoomOffscreenCanvas.save();
                try {
                    mZoomOffscreenCanvas.translate(layerTransform.translateX, layerTransform.translateY);
                    mZoomOffscreenCanvas.scale(layerTransform.scaleX, layerTransform.scaleY);

                    // Filtering is used only past 2x on either axis. For example, scale 2.5 uses
                    // mFilterPaint and scale 1.5 uses mNoFilterPaint.
                    if (layerTransform.scaleX > 2.0f || layerTransform.scaleY > 2.0f) {
                        mZoomOffscreenCanvas.drawBitmap(mFitOffscreenBitmap, null, mRunnerState.getScreenRect(), mFilterPaint);
                    } else {
                        mZoomOffscreenCanvas.drawBitmap(mFitOffscreenBitmap, null, mRunnerState.getScreenRect(), mNoFilterPaint);
                    }
                } finally {
                    mZoomOffscreenCanvas.restoreToCount(saveCount);
                }

                mAnimationUpdateEvent.endFrame();
            }

        } else {
            // Reached only when both scales exceed 1.0 and the animation has stopped.
            if (mZoomInvalidateEvent.isSignaled()) {
                mZoomInvalidateEvent.beginFrame();

                mZoomSeekPoint.reset();
                mZoomOffscreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mZoomUpdateEvent.set();

                mZoomInvalidateEvent.endFrame();
            }

            if (mZoomUpdateEvent.isSignaled()) {
                mZoomUpdateEvent.beginFrame();

                final int saveCount = mZoomOffscreenCanvas.save();
                try {
                    // Combining the source and layer transforms draws strokes at screen
                    // resolution, so onDrawFrame can blit the zoom bitmap onto screenRect without
                    // any further transform.
                    final ScaleTranslation transform = sourceTransform.multiply(layerTransform);
                    mZoomOffscreenCanvas.translate(transform.translateX, transform.translateY);
                    mZoomOffscreenCanvas.scale(transform.scaleX, transform.scaleY);

                    mObjectManager.drawTo(mZoomOffscreenCanvas, mZoomSeekPoint, mUncacheable);
                } finally {
                    mZoomOffscreenCanvas.restoreToCount(saveCount);
                }

                mZoomUpdateEvent.endFrame();
            }
        }

        return true;
    }

    @Override
    protected boolean onDrawFrame(final long time, final CanvasProxy context, final ScaleTranslation layerTransform) {
        final RectF screenRect = mRunnerState.getScreenRect();

        if (layerTransform.scaleX <= 1.0f
                || layerTransform.scaleY <= 1.0f) {

            if (!mFitSeekPoint.isEmpty()) {
                final int saveCount = context.getCanvas().save();
                try {
                    context.getCanvas().translate(layerTransform.translateX, layerTransform.translateY);
                    context.getCanvas().scale(layerTransform.scaleX, layerTransform.scaleY);

                    context.getCanvas().drawBitmap(mFitOffscreenBitmap, null, screenRect, mNoFilterPaint);
                } finally {
                    context.getCanvas().restoreToCount(saveCount);
                }
            }

        } else if (mAnimationState.isAnimating()) {
            if (!mFitSeekPoint.isEmpty()) {
                context.getCanvas().drawBitmap(mZoomOffscreenBitmap, null, screenRect, mNoFilterPaint);
            }
        } else {
            if (!mZoomSeekPoint.isEmpty()) {
                context.getCanvas().drawBitmap(mZoomOffscreenBitmap, null, screenRect, mNoFilterPaint);
            }
        }

        // The uncacheable paths are in canvas coordinates, so they are drawn under the combined
        // source-and-layer transform, on top of the cached bitmap.
        final ScaleTranslation transform = mRunnerState.getSourceTransform().multiply(layerTransform);
        context.getCanvas().translate(transform.translateX, transform.translateY);
        context.getCanvas().scale(transform.scaleX, transform.scaleY);

        mUncacheable.draw(context.getCanvas());

        mDirtyEvent.endFrame();

        return true;
    }

    @Override
    protected void onEndFrame() {
    }

    @Override
    public boolean isTouchDrainDisabled() {
        return mController.canDraw() && mAccumulator.isSuspended();
    }

    @Override
    public boolean onTouch(final View target, final MotionEvent event) {
        return mController.canDraw();
    }

    @Override
    public boolean onScrollBegin(final MotionEvent event) {
        if (!mController.canDraw()) {
            return false;
        }

        final ScaleTranslation pointTransform = mRunnerState.getLayerPointTransform();
        return mAccumulator.tryBeginManipulation(pointTransform, event);
    }

    @Override
    public boolean onScroll(final MotionEvent start, final MotionEvent event, final float distanceX, final float distanceY) {
        if (!mController.canDraw()) {
            return false;
        }

        mAccumulator.push(event, distanceX, distanceY);

        // After a pinch has started, push ignores events, but they are still consumed so the
        // gesture does not pass elsewhere.
        if (mAccumulator.isSuspended()) {
            return true;
        }

        switch (mAccumulator.getState()) {
            case DISABLED:
                return true;

            case IDLE:
                return false;

            case WAIT_FOR_INPUT:
                return true;

            case OVER_THRESHOLD:
                // Moving to TRIGGERED here sends later events to pushStrokePoint instead of
                // creating another tracker.
                mAccumulator.trigger();

                // Ink width is scaled from the canvas dimensions.
                final float inkWidthScale = InkUtils.getInkWidthScale(
                        mSource.getCanvasWidth(),
                        mSource.getCanvasHeight());

                final InkStrokeTracker tracker = InkStrokeTrackers.createStrokeTracker(
                        mController.getActiveInkTool(),
                        mController.getInkColor(),
                        mController.getInkBaseWidth(),
                        inkWidthScale,
                        mAccumulator.getPointTransform(),
                        mDensity);

                StrokePoint point;
                // The buffered points, starting with the touch-down point, are replayed in order
                // before the stroke begins.
                while ((point = mAccumulator.pollPendingPoint()) != null) {
                    tracker.tryPush(point);
                }

                mObjectManager.beginStroke(tracker);
                return true;

            case TRIGGERED:
                mObjectManager.pushStrokePoint(StrokePoint.fromMotionEvent(event));
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onScrollEnd(final MotionEvent event) {
        if (!mController.canDraw()) {
            return false;
        }

        if (mAccumulator.getState() == ManipulationState.WAIT_FOR_INPUT) {
            final float inkWidthScale = InkUtils.getInkWidthScale(
                    mSource.getCanvasWidth(),
                    mSource.getCanvasHeight());

            final InkStrokeTracker tracker = InkStrokeTrackers.createStrokeTracker(
                    mController.getActiveInkTool(),
                    mController.getInkColor(),
                    mController.getInkBaseWidth(),
                    inkWidthScale,
                    mAccumulator.getPointTransform(),
                    mDensity);

            StrokePoint point;
            while ((point = mAccumulator.pollPendingPoint()) != null) {
                tracker.tryPush(point);
            }

            mObjectManager.beginStroke(tracker);
        }

        mObjectManager.endStroke();
        mAccumulator.endManipulation();
        mController.notifyStateChanged(this);

        return true;
    }

    @Override
    public boolean onFling(final MotionEvent start, final MotionEvent event, final float velocityX, final float velocityY) {
        return mController.canDraw()
                && mAccumulator.getState() != ManipulationState.IDLE;
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        if (!mController.canDraw()) {
            return false;
        }

        if (mAccumulator.getState() == ManipulationState.IDLE) {
            return false;
        }

        mAccumulator.disable();
        return true;
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        return mController.canDraw()
                && mAccumulator.getState() != ManipulationState.IDLE;
    }

    @Override
    public boolean onScaleEnd(final ScaleGestureDetector detector) {
        return mController.canDraw() && mAccumulator.getState() != ManipulationState.IDLE;
    }

    @Override
    public boolean canUndo() {
        return mObjectManager.canUndo();
    }

    @Override
    public boolean canRedo() {
        return mObjectManager.canRedo();
    }

    @Override
    public boolean canClear() {
        return mObjectManager.canClear();
    }

    @Override
    public void undo() {
        mObjectManager.undo();
        mController.notifyStateChanged(this);
    }

    @Override
    public void redo() {
        mObjectManager.redo();
        mController.notifyStateChanged(this);
    }

    @Override
    public void clear() {
        mObjectManager.clear();
        mController.notifyStateChanged(this);
    }

    @Override
    public void suspendRendering() {

    }

    @Override
    public void resumeRendering() {

    }

    private static final class RunnerState {
        /**
         * Guards the readied flag and the transforms read and written through the locked
         * accessors.
         */
        private final ReentrantLock mLock;
        private InkLayerSource mSource;
        private boolean mIsReadied;
        private ScaleTranslation mLayerTransform;
        private ScaleTranslation mSourceTransform;
        private RectF mScreenRect;

        private RunnerState(final InkLayerSource source) {
            mSource = source;
            mLock = new ReentrantLock();
            mLayerTransform = ScaleTranslation.IDENTITY;
            mSourceTransform = ScaleTranslation.IDENTITY;
        }

        public boolean isReadied() {
            return mIsReadied;
        }

        public RectF getScreenRect() {
            return mScreenRect;
        }

        public void invalidate() {
            mLock.lock();
            try {
                mIsReadied = false;
            } finally {
                mLock.unlock();
            }
        }

        /**
         * The source transform is derived from the content, canvas and screen sizes, and maps
         * canvas coordinates into layer space.
         */
        public void reset(final int screenWidth, final int screenHeight) {
            mLock.lock();
            try {
                mScreenRect = new RectF(0, 0, screenWidth, screenHeight);

                mSourceTransform = InkUtils.canvasToLayer(
                        mSource.getContentWidth(),
                        mSource.getContentHeight(),
                        mSource.getCanvasWidth(),
                        mSource.getCanvasHeight(),
                        screenWidth,
                        screenHeight);

                mIsReadied = true;
            } finally {
                mLock.unlock();
            }
        }

        public ScaleTranslation getLayerTransform() {
            mLock.lock();
            try {
                return mLayerTransform;
            } finally {
                mLock.unlock();
            }
        }

        public void setLayerTransform(final ScaleTranslation value) {
            mLock.lock();
            try {
                mLayerTransform = value;
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Combines the inverses of the layer and source transforms, undoing the drawing mapping so
         * touch points can be taken back to canvas space.
         */
        public ScaleTranslation getLayerPointTransform() {
            mLock.lock();
            try {
                return mLayerTransform.invert()
                        .multiply(mSourceTransform.invert());
            } finally {
                mLock.unlock();
            }
        }

        public ScaleTranslation getSourceTransform() {
            mLock.lock();
            try {
                return mSourceTransform;
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * The Accumulator's phases: no gesture, buffering below threshold, moved past threshold,
     * stroke running, and gesture cancelled by another pointer or by a pinch.
     */
    private enum ManipulationState {
        IDLE,
        WAIT_FOR_INPUT,
        OVER_THRESHOLD,
        TRIGGERED,
        DISABLED,
    }

    /**
     * Decides whether a scroll gesture becomes a stroke, and buffers its points until that is
     * known.
     */
    private static final class Accumulator {
        private final float mThresholdPixels;
        private Deque<StrokePoint> mPendingPoints;
        private ManipulationState mState = ManipulationState.IDLE;
        private ScaleTranslation mPointTransform = ScaleTranslation.IDENTITY;
        private float mMovePixels;
        private boolean mIsSuspended;
        private int mStartPointerId;

        private Accumulator(final Context context) {
            // The movement threshold is 3 mm converted to pixels for this display.
            mThresholdPixels = DisplayCalibration.millimetersToPixels(context, 3.0f);
            mPendingPoints = new ArrayDeque<>();
        }

        public ScaleTranslation getPointTransform() {
            return mPointTransform;
        }

        public ManipulationState getState() {
            return mState;
        }

        public boolean isSuspended() {
            return mIsSuspended;
        }

        /**
         * Accepted only from IDLE. It resets the suspension, the distance and the buffer, and
         * records the starting pointer ID and the touch-down point.
         */
        public boolean tryBeginManipulation(final ScaleTranslation pointTransform, final MotionEvent event) {
            if (mState != ManipulationState.IDLE) {
                return false;
            }

            mPointTransform = pointTransform;

            mIsSuspended = false;
            mMovePixels = 0;
            mPendingPoints.clear();

            mStartPointerId = event.getPointerId(event.getActionIndex());
            mPendingPoints.addLast(StrokePoint.fromMotionEvent(event));
            mState = ManipulationState.WAIT_FOR_INPUT;

            return true;
        }

        public void endManipulation() {
            mState = ManipulationState.IDLE;
        }

        /**
         * Sums the lengths of the movement deltas. With a 20 px threshold, deltas (3,4), (6,8) and
         * (9,12) add 5, 10 and 15; the total of 30 passes on the third event.
         */
        public void push(final MotionEvent event, final float deltaX, final float deltaY) {
            if (mState == ManipulationState.IDLE || mIsSuspended) {
                return;
            }

            // A different pointer than the one that started the stroke cancels drawing
            final int pointerId = event.getPointerId(event.getActionIndex());
            if (mStartPointerId != pointerId) {
                mState = ManipulationState.DISABLED;
                return;
            }

            // OVER_THRESHOLD and DISABLED match no case and are left as they are; TRIGGERED points
            // are pushed by onScroll itself.
            switch (mState) {
                case IDLE:
                case TRIGGERED:
                    return;

                case WAIT_FOR_INPUT:
                    mPendingPoints.addLast(StrokePoint.fromMotionEvent(event));

                    mMovePixels += Math2D.vectorLength(deltaX, deltaY);
                    if (mMovePixels > mThresholdPixels) {
                        mState = ManipulationState.OVER_THRESHOLD;
                    }
                    return;
            }
        }

        /**
         * Only OVER_THRESHOLD can move to TRIGGERED; calls in any other state do nothing.
         */
        public void trigger() {
            if (mState != ManipulationState.OVER_THRESHOLD) {
                return;
            }

            mState = ManipulationState.TRIGGERED;
        }

        public StrokePoint pollPendingPoint() {
            return mPendingPoints.pollFirst();
        }

        /**
         * The suspension lasts until the next tryBeginManipulation clears it.
         */
        public void disable() {
            mIsSuspended = true;
            mState = ManipulationState.DISABLED;
        }
    }
}
