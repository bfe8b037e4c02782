/*
 * Renders freehand ink strokes as a GL layer and turns single-finger scroll gestures into strokes.
 * Touch input passes through the Accumulator, which queues early points until the finger has moved
 * about 3 mm and then hands them to a stroke tracker that the object manager records; a second
 * pointer or a scale gesture abandons the pending input. Each frame, onPrepareFrame stores the
 * content-to-screen transform in RunnerState and redraws strokes into one of two offscreens, a fit
 * buffer in unpadded client space or a zoom buffer in screen space, plus a third for uncacheable
 * paths; onDrawFrame then composites them. onReset creates the offscreens that onInvalidate
 * closes, and undo history round-trips through a Bundle as JSON under the layer tag.
 */
package tv.dratenix.rendering.gl.layers;

import android.content.Context;
import android.graphics.Color;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.rendering.gl.core.GLOffscreen;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.ink.InkObjectDataSet;
import tv.dratenix.rendering.ink.InkObjectManager;
import tv.dratenix.rendering.ink.InkStrokeTracker;
import tv.dratenix.rendering.ink.InkStrokeTrackers;
import tv.dratenix.rendering.ink.StrokePoint;
import tv.dratenix.rendering.layers.BaseUILayer;
import tv.dratenix.rendering.layers.DrawController;
import tv.dratenix.rendering.layers.DrawLayer;
import tv.dratenix.rendering.layers.InkLayerSource;
import tv.dratenix.rendering.layers.InkUtils;
import tv.dratenix.rendering.utils.AnimationState;
import tv.dratenix.rendering.utils.FrameEvent;
import tv.dratenix.rendering.utils.FrameInvalidator;
import tv.dratenix.rendering.utils.LayerUtils;
import tv.dratenix.rendering.utils.PaddingAnim;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.DisplayCalibration;
import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

public class GLInkLayer extends BaseUILayer<GLSprite> implements DrawLayer {
    /**
     * Gates a touch gesture into a stroke: points from the starting pointer are queued until their
     * summed movement exceeds the threshold, after which the layer drains them into a tracker.
     * States advance IDLE, WAIT_FOR_INPUT, OVER_THRESHOLD, TRIGGERED; DISABLED stops further input
     * until endManipulation returns to IDLE.
     */
    private static final class Accumulator {
        private enum ManipulationState {
            IDLE,
            WAIT_FOR_INPUT,
            OVER_THRESHOLD,
            TRIGGERED,
            DISABLED
        }
        /**
         * Movement threshold in pixels, 3 mm converted through the display calibration, so it is
         * the same physical distance on any screen density.
         */
        private final float mThresholdPixels;
        /**
         * Points collected before the threshold is crossed, in arrival order; cleared when a new
         * manipulation begins and drained by pollPendingPoint.
         */
        private Deque<StrokePoint> mPendingPoints;
        /**
         * Screen-to-canvas transform captured at gesture start and later handed to the stroke
         * tracker, so every point of one stroke uses the mapping in force when it began.
         */
        private ScaleTranslation mPointTransform;
        private ManipulationState mState;
        /**
         * Id of the pointer that started the gesture; a move reported at the action index with any
         * other id disables the gesture.
         */
        private int mStartPointerId;
        /**
         * Running sum of scroll step lengths since the gesture began, compared against
         * mThresholdPixels.
         */
        private float mMovePixels;
        /**
         * Set only by disable(); once true, push ignores input until the next tryBeginManipulation
         * clears it.
         */
        private boolean mIsSuspended;

        private Accumulator(Context context) {
            mState = ManipulationState.IDLE;
            mPointTransform = ScaleTranslation.IDENTITY;
            mThresholdPixels = DisplayCalibration.millimetersToPixels(
                    context, 3.0f);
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
         * Starts a gesture only from IDLE, so a begin while another gesture is active is refused
         * with false. It resets the counters and suspension, records the pointer id at the action
         * index and queues the down point as the first pending point.
         */
        public boolean tryBeginManipulation(
                ScaleTranslation pointTransform, MotionEvent motionEvent) {
            if (mState != ManipulationState.IDLE) {
                return false;
            }
            mPointTransform = pointTransform;
            mIsSuspended = false;
            mMovePixels = 0.0f;
            mPendingPoints.clear();
            final int pointerIndex = motionEvent.getActionIndex();
            mStartPointerId = motionEvent.getPointerId(pointerIndex);
            mPendingPoints.addLast(StrokePoint.fromMotionEvent(motionEvent));
            mState = ManipulationState.WAIT_FOR_INPUT;
            return true;
        }
        public void endManipulation() {
            mState = ManipulationState.IDLE;
        }

        /**
         * Adds one scroll step. It is ignored when idle or suspended; a different pointer id
         * switches to DISABLED; only WAIT_FOR_INPUT queues the point and grows the distance. For
         * example, with a 20 px threshold, steps of (3, 4) each add 5 px, so the fifth push
         * reaches 25 px and moves to OVER_THRESHOLD, with that fifth point already queued.
         */
        public void push(MotionEvent motionEvent, float distanceX, float distanceY) {
            if (mState == ManipulationState.IDLE || mIsSuspended) {
                return;
            }
            final int pointerIndex = motionEvent.getActionIndex();
            final int pointerId = motionEvent.getPointerId(pointerIndex);
            if (mStartPointerId != pointerId) {
                mState = ManipulationState.DISABLED;
                return;
            }
            if (mState != ManipulationState.WAIT_FOR_INPUT) {
                return;
            }
            mPendingPoints.addLast(StrokePoint.fromMotionEvent(motionEvent));
            // 距離を加算
            mMovePixels += Math2D.vectorLength(distanceX, distanceY);
            if (mMovePixels > mThresholdPixels) {
                mState = ManipulationState.OVER_THRESHOLD;
            }
        }

        /**
         * Moves OVER_THRESHOLD to TRIGGERED and does nothing in any other state, so the
         * stroke-start branch in onScroll runs at most once per gesture.
         */
        public void trigger() {
            if (mState != ManipulationState.OVER_THRESHOLD) {
                return;
            }
            mState = ManipulationState.TRIGGERED;
        }

        /**
         * Returns null when the queue is empty, which ends the drain loops in onScroll and
         * onScrollEnd.
         */
        public StrokePoint pollPendingPoint() {
            return mPendingPoints.pollFirst();
        }

        /**
         * Called when a scale gesture begins; unlike a pointer-id mismatch it also sets
         * suspension, which isTouchDrainDisabled and onScroll read.
         */
        public void disable() {
            mIsSuspended = true;
            mState = ManipulationState.DISABLED;
        }
    }

    /**
     * Holds the transforms shared between frame preparation and touch handling behind a read-write
     * lock. Getters return the stored references under the read lock, while reset, the setters and
     * invalidate take the write lock.
     */
    private static final class RunnerState {
        private final ReentrantReadWriteLock mLock;
        /**
         * False after invalidate and until the next setContentToScreenTransform; while false
         * getScreenToCanvasTransform returns null.
         */
        private final AtomicBoolean mIsReadied;
        private InkLayerSource mSource;
        private ScaleTranslation mLayerTransform;
        /**
         * Content-to-client mapping computed in reset without padding; the fit offscreen is drawn
         * in this space.
         */
        private ScaleTranslation mNoPaddingContentToClientTransform;
        /**
         * Content-to-screen mapping replaced every prepared frame, covering padding and the
         * external layer transform.
         */
        private ScaleTranslation mContentToScreenTransform;
        private ScaleTranslation mCanvasToContentTransform;
        private ScaleTranslation mContentToCanvasTransform;

        private RunnerState(InkLayerSource source) {
            mSource = source;
            mLock = new ReentrantReadWriteLock();
            mIsReadied = new AtomicBoolean();
            mLayerTransform = ScaleTranslation.IDENTITY;
            mNoPaddingContentToClientTransform = ScaleTranslation.IDENTITY;
            mContentToScreenTransform = ScaleTranslation.IDENTITY;
            mCanvasToContentTransform = ScaleTranslation.IDENTITY;
            mContentToCanvasTransform = ScaleTranslation.IDENTITY;
        }

        public void invalidate() {
            mLock.writeLock().lock();
            try {
                mIsReadied.set(false);
            } finally {
                mLock.writeLock().unlock();
            }
        }

        /**
         * Recomputes the size-dependent transforms for a new client size. The content sits in the
         * rect from Math2D.uniformRect and the scale is rect size over content size; if content
         * 1000 x 500 yields a rect 800 x 400 at (0, 200), the transform scales by 0.8 and
         * translates by (0, 200). Readiness is untouched here, so touch still waits for the next
         * prepared frame.
         */
        public void reset(int clientWidth, int clientHeight) {
            mLock.writeLock().lock();
            try {
                // コンテンツ -> クライアント
                final RectF rectF = Math2D.uniformRect(
                        mSource.getContentWidth(), mSource.getContentHeight(),
                        clientWidth, clientHeight);
                mNoPaddingContentToClientTransform = new ScaleTranslation(
                        rectF.width() / mSource.getContentWidth(),
                        rectF.height() / mSource.getContentHeight(),
                        rectF.left, rectF.top);
                mCanvasToContentTransform = InkUtils.canvasToContent(
                        mSource.getContentWidth(), mSource.getContentHeight(),
                        mSource.getCanvasWidth(), mSource.getCanvasHeight());
                mContentToCanvasTransform = InkUtils.contentToCanvas(
                        mSource.getContentWidth(), mSource.getContentHeight(),
                        mSource.getCanvasWidth(), mSource.getCanvasHeight());
            } finally {
                mLock.writeLock().unlock();
            }
        }

        public ScaleTranslation getNoPaddingContentToClientTransform() {
            mLock.readLock().lock();
            try {
                return mNoPaddingContentToClientTransform;
            } finally {
                mLock.readLock().unlock();
            }
        }

        public ScaleTranslation getCanvasToContentTransform() {
            mLock.readLock().lock();
            try {
                return mCanvasToContentTransform;
            } finally {
                mLock.readLock().unlock();
            }
        }

        public ScaleTranslation getContentToCanvasTransform() {
            mLock.readLock().lock();
            try {
                return mContentToCanvasTransform;
            } finally {
                mLock.readLock().unlock();
            }
        }

        public ScaleTranslation getContentToScreenTransform() {
            mLock.readLock().lock();
            try {
                return mContentToScreenTransform;
            } finally {
                mLock.readLock().unlock();
            }
        }

        public void setContentToScreenTransform(ScaleTranslation contentToScreenTransform) {
            mLock.writeLock().lock();
            try {
                mContentToScreenTransform = contentToScreenTransform;
                mIsReadied.set(true);
            } finally {
                mLock.writeLock().unlock();
            }
        }

        public ScaleTranslation getLayerTransform() {
            mLock.readLock().lock();
            try {
                return mLayerTransform;
            } finally {
                mLock.readLock().unlock();
            }
        }

        public void setLayerTransform(ScaleTranslation layerTransform) {
            mLock.writeLock().lock();
            try {
                mLayerTransform = layerTransform;
            } finally {
                mLock.writeLock().unlock();
            }
        }

        /**
         * Builds the mapping used to turn touch points into canvas coordinates: the inverse of
         * content-to-screen followed by content-to-canvas, composed in the same left-to-right
         * order as the chains in onPrepareFrame. Returns null until a frame has stored a
         * content-to-screen transform since the last invalidate, which makes onScrollBegin refuse
         * the gesture.
         */
        public ScaleTranslation getScreenToCanvasTransform() {
            mLock.readLock().lock();
            try {
                if (!mIsReadied.get()) {
                    return null;
                }
                return mContentToScreenTransform.invert().multiply(mContentToCanvasTransform);
            } finally {
                mLock.readLock().unlock();
            }
        }
    }

    private final String mTag;
    private final float mDensity;
    private final InkLayerSource mSource;
    private final DrawController mController;
    /**
     * Animates content padding; supplies the content, offset and full padding transforms for a
     * given time.
     */
    private final PaddingAnim mPaddingAnim;
    /**
     * Signals that a frame must be drawn; begun in onPrepareFrame and ended in onDrawFrame.
     */
    private final FrameEvent mDirtyEvent;
    private final RunnerState mRunnerState;
    private final Accumulator mAccumulator;
    private final InkObjectManager mObjectManager;
    /**
     * Drawing positions for the fit and zoom buffers; each is reset whenever its buffer is
     * cleared, and onDrawFrame skips a buffer whose seek point is empty.
     */
    private final InkObjectManager.SeekPoint mFitSeekPoint;
    private final FrameEvent mFitInvalidateEvent;
    private final FrameEvent mFitUpdateEvent;
    private final InkObjectManager.SeekPoint mZoomSeekPoint;
    private final FrameEvent mZoomInvalidateEvent;
    private final FrameEvent mZoomUpdateEvent;
    /**
     * Path set passed to every drawTo call and redrawn on its own into mUncacheableOffscreen after
     * a drawTo reports false.
     */
    private final InkObjectManager.PathSet mUncacheable;
    private final AnimationState mAnimationState;
    /**
     * Content-to-screen transform the zoom offscreen was last rendered with, or null when that
     * buffer is stale or not yet rendered.
     */
    private ScaleTranslation mZoomTransform;
    private GLOffscreen mFitOffscreen;
    private GLOffscreen mZoomOffscreen;
    private GLOffscreen mUncacheableOffscreen;
    /**
     * Set when a drawTo call returns false; cleared after the uncacheable offscreen is redrawn.
     */
    private boolean mIsUncacheableDirty;
    /**
     * True only between onReset and onInvalidate, while the offscreens exist.
     */
    private boolean mIsReadied;

    /**
     * Builds all frame events on one invalidator that is also handed to the object manager,
     * registers with the controller, then merges any strokes the source restores. clearDirty after
     * the merge keeps those restored strokes from being stored back by the next feedback.
     */
    public GLInkLayer(
            Context context, InkLayerSource source, DrawController controller, String tag) {
        LayerUtils.ensureContentSize(source.getContentWidth(), source.getContentHeight());
        mSource = source;
        mController = controller;
        mTag = tag;
        mPaddingAnim = new PaddingAnim();
        mRunnerState = new RunnerState(mSource);
        mAccumulator = new Accumulator(context);
        mDensity = context.getResources().getDisplayMetrics().density;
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

        mController.registerLayer(this);

        InkObjectDataSet dataSet = mSource.tryRestore();
        if (dataSet != null) {
            merge(dataSet);
            mObjectManager.clearDirty();
        }
    }

    /**
     * Serialises the manager's undo history to a JSON string stored under mTag; the flush before
     * toString makes buffered output reach the StringWriter first.
     */
    @Override
    public void saveStateTo(Bundle bundle) throws IOException {
        LoiLog.d("save");
        try (StringWriter writer = new StringWriter()) {
            try (JsonWriter jsonWriter = new JsonWriter(writer)) {
                mObjectManager.saveHistoryTo(jsonWriter);
                jsonWriter.flush();
                bundle.putString(mTag, writer.toString());
            }
        }
    }

    /**
     * A null bundle or a missing key leaves history unchanged; otherwise the manager reads the
     * JSON history, the resulting undo, redo and clear availability is logged, and the controller
     * is notified.
     */
    @Override
    public void restoreStateFrom(Bundle bundle) throws IOException {
        LoiLog.d("restore");
        if (bundle == null) {
            return;
        }
        final String json = bundle.getString(mTag);
        if (json != null) {
            try (StringReader reader = new StringReader(json)) {
                try (JsonReader jsonReader = new JsonReader(reader)) {
                    mObjectManager.restoreHistoryFrom(jsonReader);
                }
            }
            LoiLog.d("canUndo=" + mObjectManager.canUndo()
                    + ", canRedo=" + mObjectManager.canRedo()
                    + ", canClear=" + mObjectManager.canClear());
            mController.notifyStateChanged(this);
        }
    }

    private void merge(InkObjectDataSet dataSet) {
        mObjectManager.merge(dataSet);
        mController.notifyStateChanged(this);
    }

    /**
     * Pushes only changed strokes back to the source, sized to the canvas; a null data set means
     * nothing changed and nothing is stored.
     */
    @Override
    public void feedback() {
        final InkObjectDataSet dataSet = mObjectManager.saveDirtyDataSet(
                mSource.getCanvasWidth(), mSource.getCanvasHeight());
        if (dataSet != null) {
            LoiLog.d("feedback");
            mSource.store(dataSet);
        }
    }

    /**
     * Reverses the registration made in the constructor.
     */
    @Override
    protected void onRecycle() {
        LoiLog.d("cleaning.");
        mController.unregisterLayer(this);
    }

    @Override
    public boolean isRendering() {
        return true;
    }

    @Override
    public void suspendRendering() {
    }

    @Override
    public void resumeRendering() {
    }

    @Override
    public boolean isReadied() {
        return mIsReadied;
    }

    /**
     * Drops everything tied to the current surface: readiness, the shared transforms and all three
     * offscreens, which onReset recreates. The null checks let it run twice without closing a
     * buffer twice.
     */
    @Override
    protected void onInvalidate() {
        mIsReadied = false;
        mRunnerState.invalidate();
        mZoomTransform = null;
        if (mFitOffscreen != null) {
            mFitOffscreen.close();
            mFitOffscreen = null;
        }
        if (mZoomOffscreen != null) {
            mZoomOffscreen.close();
            mZoomOffscreen = null;
        }
        if (mUncacheableOffscreen != null) {
            mUncacheableOffscreen.close();
            mUncacheableOffscreen = null;
        }
    }

    /**
     * Sizes padding and transforms to the sprite, obtains fresh offscreens and invalidates the
     * manager; setting the dirty event guarantees at least one frame after a reset.
     */
    @Override
    protected void onReset(long nowMillis, GLSprite sprite) {
        mPaddingAnim.reset(sprite.getWidth(), sprite.getHeight(), sprite.getContentPadding(),
                mSource.getContentWidth(), mSource.getContentHeight());
        mRunnerState.reset(sprite.getWidth(), sprite.getHeight());
        // フレームバッファ作成
        mFitOffscreen = sprite.obtainOffscreen();
        mZoomOffscreen = sprite.obtainOffscreen();
        mUncacheableOffscreen = sprite.obtainOffscreen();
        mZoomTransform = null;
        mAnimationState.reset();
        // 描画イベント
        mObjectManager.invalidate();
        mIsUncacheableDirty = false;
        mDirtyEvent.set();

        mIsReadied = true;
    }

    /**
     * A frame is needed when the padding animation moved, the dirty event is pending, or the layer
     * transform is still changing.
     */
    @Override
    protected boolean onNextFrame(long nowMillis, GLSprite sprite, boolean hasChecker) {
        if (mPaddingAnim.update(nowMillis,
                sprite.getWidth(), sprite.getHeight(), sprite.getContentPadding(),
                mSource.getContentWidth(), mSource.getContentHeight())) {
            mDirtyEvent.set();
        }

        return mDirtyEvent.isSignaled() || mAnimationState.isAnimating();
    }

    @Override
    protected void onEndFrame() {
    }

    /**
     * Renders strokes into offscreens before compositing. A layer transform that differs from last
     * frame's counts as animation, and while animating or in a padding transition only the fit
     * buffer is updated; a steady zoomed view renders into the zoom buffer at exact screen scale.
     */
    @Override
    protected boolean onPrepareFrame(
            long nowMillis, GLSprite sprite, ScaleTranslation layerTransform) {
        mDirtyEvent.beginFrame();
        if (!layerTransform.equals(mRunnerState.getLayerTransform())) {
            mAnimationState.setAnimation();
        } else {
            mAnimationState.tryStopAnimation();
        }
        // 外部から渡されるレイヤー変換と同期
        mRunnerState.setLayerTransform(layerTransform);
        // クライアント -> スクリーンの変換を取得
        final ScaleTranslation contentTransform = mPaddingAnim.getContentTransform(nowMillis);
        final ScaleTranslation offsetTransform = mPaddingAnim.getOffsetTransform(nowMillis);
        // Padding content transform, then the external layer transform, then the padding offset
        // give the full content-to-screen mapping; storing it also marks RunnerState ready for
        // touch.
        final ScaleTranslation contentToScreenTransform = contentTransform
                .multiply(layerTransform)
                .multiply(offsetTransform);
        mRunnerState.setContentToScreenTransform(contentToScreenTransform);
        final ScaleTranslation canvasToContentTransform = mRunnerState.getCanvasToContentTransform();
        // Canvas-to-screen mapping shared by the zoom and uncacheable buffers so both are drawn in
        // the same screen space.
        final ScaleTranslation canvasToScreenTransform =
                canvasToContentTransform.multiply(contentToScreenTransform);
        // Any axis scaled above 1 counts as zoomed: scale 1.0 takes the fit path, 1.5 the zoom
        // path when steady.
        final boolean isZoomEnable = layerTransform.scaleX > 1.0f || layerTransform.scaleY > 1.0f;
        if (!mAnimationState.isAnimating() && !mPaddingAnim.isInTransition() && isZoomEnable) {
            // ズームイン状態
            LoiLog.d("begin draw zoom strokes.");
            // 描画の有効性チェック
            if (!contentToScreenTransform.equals(mZoomTransform)) {
                // 変更が無い場合は再読み込みしない
                mZoomInvalidateEvent.set();
            }
            // Zoom描画：変換無効化
            if (mZoomInvalidateEvent.isSignaled()) {
                // Clearing the buffer and resetting the seek point together, then signalling an
                // update, forces a full redraw at the new transform; mZoomTransform stays null
                // until that redraw finishes.
                mZoomInvalidateEvent.beginFrame();
                mZoomSeekPoint.reset();
                mZoomOffscreen.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mZoomUpdateEvent.set();
                mZoomTransform = null;
                mZoomInvalidateEvent.endFrame();
            }
            // Zoom描画：描画イベント発生
            if (mZoomUpdateEvent.isSignaled()) {
                mZoomUpdateEvent.beginFrame();
                // The canvas matrix is saved and restored around drawing so the translate and
                // scale do not build up across frames.
                final int saveCount = mZoomOffscreen.getCanvas().save();
                try {
                    mZoomOffscreen.getCanvas().translate(
                            canvasToScreenTransform.translateX,
                            canvasToScreenTransform.translateY);
                    mZoomOffscreen.getCanvas().scale(
                            canvasToScreenTransform.scaleX,
                            canvasToScreenTransform.scaleY);
                    // 描画
                    if (!mObjectManager.drawTo(mZoomOffscreen.getCanvas(), mZoomSeekPoint, mUncacheable)) {
                        // A false result flags the uncacheable paths for their own redraw further
                        // down.
                        mIsUncacheableDirty = true;
                    }
                } finally {
                    mZoomOffscreen.getCanvas().restoreToCount(saveCount);
                }
                LoiLog.d("begin mZoomOffscreen.flip");
                mZoomOffscreen.flip();
                LoiLog.d("end mZoomOffscreen.flip");
                // 描画域を更新
                mZoomTransform = contentToScreenTransform;
                mZoomUpdateEvent.endFrame();
            }
            LoiLog.d("end draw zoom strokes.");
        } else {
            // 非ズーム状態
            // Fit描画：変換無効化
            if (mFitInvalidateEvent.isSignaled()) {
                mFitInvalidateEvent.beginFrame();
                mFitSeekPoint.reset();
                mFitOffscreen.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                mFitUpdateEvent.set();
                mFitInvalidateEvent.endFrame();
            }
            // Fit描画：描画イベント発生
            if (mFitUpdateEvent.isSignaled()) {
                mFitUpdateEvent.beginFrame();
                // The fit buffer ignores padding and the layer transform; both are applied when it
                // is composited in onDrawFrame.
                final int saveCount = mFitOffscreen.getCanvas().save();
                try {
                    // コンテンツ -> クライアント
                    final ScaleTranslation translation = canvasToContentTransform
                            .multiply(mRunnerState.getNoPaddingContentToClientTransform());
                    mFitOffscreen.getCanvas().translate(
                            translation.translateX, translation.translateY);
                    mFitOffscreen.getCanvas().scale(
                            translation.scaleX, translation.scaleY);
                    // 描画
                    if (!mObjectManager.drawTo(mFitOffscreen.getCanvas(), mFitSeekPoint, mUncacheable)) {
                        mIsUncacheableDirty = true;
                    }
                } finally {
                    mFitOffscreen.getCanvas().restoreToCount(saveCount);
                }
                LoiLog.d("begin mFitOffscreen.flip");
                mFitOffscreen.flip();
                LoiLog.d("end mFitOffscreen.flip");
                mFitUpdateEvent.endFrame();
            }
            // Fit〜Zoom遷移：Zoom描画域の無効化
            if (mZoomUpdateEvent.isSignaled()) {
                // A zoom update still pending in fit mode means the zoom buffer is behind, so it
                // is scheduled for a full redraw once zoom is steady again.
                mZoomInvalidateEvent.set();
                mZoomTransform = null;
            }
        }
        // 個別インクの描画
        if (mIsUncacheableDirty && !mUncacheable.isEmpty()) {
            // Cleared and redrawn whole each time, in screen space like the zoom buffer.
            mUncacheableOffscreen.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            final int saveCount = mUncacheableOffscreen.getCanvas().save();
            try {
                mUncacheableOffscreen.getCanvas().translate(
                        canvasToScreenTransform.translateX,
                        canvasToScreenTransform.translateY);
                mUncacheableOffscreen.getCanvas().scale(
                        canvasToScreenTransform.scaleX,
                        canvasToScreenTransform.scaleY);
                mUncacheable.draw(mUncacheableOffscreen.getCanvas());
            } finally {
                mUncacheableOffscreen.getCanvas().restoreToCount(saveCount);
            }
            LoiLog.d("begin mUncacheableOffscreen.flip");
            mUncacheableOffscreen.flip();
            LoiLog.d("end mUncacheableOffscreen.flip");
            mIsUncacheableDirty = false;
        }
        return true;
    }

    @Override
    protected boolean onDrawFrame(long nowMillis, GLSprite sprite, ScaleTranslation layerTransform) {
        final boolean isZoomEnable = layerTransform.scaleX > 1.0f || layerTransform.scaleY > 1.0f;
        if (mAnimationState.isAnimating() || mPaddingAnim.isInTransition() || !isZoomEnable) {
            // Fit描画
            if (!mZoomSeekPoint.isEmpty() && mZoomTransform != null) {
                // paddingTransform is the current padded content-to-screen mapping; composing the
                // inverse of mZoomTransform with it maps zoom-buffer pixels, drawn for an older
                // screen mapping, onto the current one.
                final ScaleTranslation paddingTransform = mPaddingAnim.getTransform(nowMillis, layerTransform);
                final ScaleTranslation contentPaddingTransform =
                        mZoomTransform.invert().multiply(paddingTransform);
                if (!mFitSeekPoint.isEmpty()) {
                    // The stencil marks the zoom buffer's area so the fit buffer shows only
                    // outside it, and the zoom rendering fills the inside.
                    sprite.enableStencilTest();
                    try {
                        sprite.beginDrawStencil();
                        try {
                            sprite.clearStencil();
                            sprite.setStencilFuncAlwaysNotZero();
                            sprite.drawRect(-1, 0.0f, 0.0f,
                                    mZoomOffscreen.getWidth(), mZoomOffscreen.getHeight(),
                                    contentPaddingTransform.scaleX, contentPaddingTransform.scaleY,
                                    contentPaddingTransform.translateX, contentPaddingTransform.translateY);
                        } finally {
                            sprite.endDrawStencil();
                        }
                        // Fit pixels pass only where the stencil stayed zero, outside the zoom
                        // rect.
                        sprite.setStencilFuncEqualZero();
                        // スクリーン
                        final ScaleTranslation screenTransform = mRunnerState
                                .getNoPaddingContentToClientTransform().invert().multiply(paddingTransform);
                        // The fit buffer is in unpadded client space, so the inverse of that
                        // mapping is applied before the padded one.
                        sprite.drawOffscreen(mFitOffscreen,
                                screenTransform.scaleX, screenTransform.scaleY,
                                screenTransform.translateX, screenTransform.translateY,
                                true);
                    } finally {
                        sprite.disableStencilTest();
                    }
                }
                // Drawn after the fit buffer so it sits above it within its rect.
                sprite.drawOffscreen(mZoomOffscreen,
                        contentPaddingTransform.scaleX, contentPaddingTransform.scaleY,
                        contentPaddingTransform.translateX, contentPaddingTransform.translateY,
                        true);
            } else {
                if (!mFitSeekPoint.isEmpty()) {
                    final ScaleTranslation screenTransform = mRunnerState
                            .getNoPaddingContentToClientTransform().invert()
                            .multiply(mPaddingAnim.getTransform(nowMillis, layerTransform));
                    sprite.drawOffscreen(mFitOffscreen,
                            screenTransform.scaleX, screenTransform.scaleY,
                            screenTransform.translateX, screenTransform.translateY,
                            true);
                }
            }
        } else {
            // Zoom描画
            if (!mZoomSeekPoint.isEmpty()) {
                // The zoom buffer was rendered directly in screen space, so it is drawn with no
                // transform.
                sprite.drawOffscreen(mZoomOffscreen, true);
            }
        }
        // 個別インクの描画
        if (!mUncacheable.isEmpty()) {
            // Uncacheable paths are composited last, above both cached buffers.
            sprite.drawOffscreen(mUncacheableOffscreen, true);
        }
        // Pairs with beginFrame in onPrepareFrame, closing this frame's dirty signal.
        mDirtyEvent.endFrame();

        return true;
    }

    /**
     * True only while drawing is allowed and the current gesture was suspended by a scale gesture.
     */
    @Override
    public boolean isTouchDrainDisabled() {
        return mController.canDraw()
            && mAccumulator.isSuspended();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // ポインター入力を吸い上げ選択させない
        return mController.canDraw();
    }

    /**
     * Refused when drawing is off, before the first prepared frame after an invalidate, or while
     * another gesture is active.
     */
    @Override
    public boolean onScrollBegin(MotionEvent motionEvent) {
        if (!mController.canDraw()) {
            return false;
        }
        final ScaleTranslation pointTransform = mRunnerState.getScreenToCanvasTransform();
        if (pointTransform == null) {
            return false;
        }
        if (!mAccumulator.tryBeginManipulation(pointTransform, motionEvent)) {
            return false;
        }
        return true;
    }

    /**
     * Feeds each move to the accumulator and acts on the resulting state; a suspended gesture
     * still returns true, consuming the event.
     */
    @Override
    public boolean onScroll(
            MotionEvent motionEvent0, MotionEvent motionEvent, float distanceX, float distanceY) {
        if (!mController.canDraw()) {
            return false;
        }
        mAccumulator.push(motionEvent, distanceX, distanceY);
        if (mAccumulator.isSuspended()) {
            return true;
        }
        switch (mAccumulator.getState()) {
            case IDLE:
                return false;
            case WAIT_FOR_INPUT:
                return true;
            case OVER_THRESHOLD: {
                // trigger makes this branch run once; later moves land in the TRIGGERED case.
                mAccumulator.trigger();
                final float baseWidthScale = InkUtils.getInkWidthScale(
                        mSource.getCanvasWidth(), mSource.getCanvasHeight());
                final InkStrokeTracker tracker = InkStrokeTrackers.createStrokeTracker(
                        mController.getActiveInkTool(),
                        mController.getInkColor(),
                        mController.getInkBaseWidth(),
                        baseWidthScale,
                        mAccumulator.getPointTransform(),
                        mDensity);
                // Replays every queued point, including the one that crossed the threshold, so the
                // stroke starts at the touch-down point rather than where the threshold was
                // passed.
                while (true) {
                    final StrokePoint point = mAccumulator.pollPendingPoint();
                    if (point == null) {
                        break;
                    }
                    tracker.tryPush(point);
                }
                mObjectManager.beginStroke(tracker);
                return true;
            }
            case TRIGGERED:
                // Points after the trigger go straight to the manager without queueing.
                mObjectManager.pushStrokePoint(StrokePoint.fromMotionEvent(motionEvent));
                return true;
            case DISABLED:
                // 2本目の指をいれたので放棄
                return true;
            default:
                return false;
        }
    }

    /**
     * A gesture that never passed the threshold, such as a short dash or a tap, still becomes a
     * stroke from its queued points. endStroke then runs in every state, the accumulator returns
     * to IDLE for the next gesture, and the controller is notified.
     */
    @Override
    public boolean onScrollEnd(MotionEvent motionEvent) {
        if (!mController.canDraw()) {
            return false;
        }
        // マニピュレーションを閉じる
        final Accumulator.ManipulationState state = mAccumulator.getState();
        if (state == Accumulator.ManipulationState.WAIT_FOR_INPUT) {
            final float baseWidthScale = InkUtils.getInkWidthScale(
                    mSource.getCanvasWidth(), mSource.getCanvasHeight());
            final InkStrokeTracker tracker = InkStrokeTrackers.createStrokeTracker(
                    mController.getActiveInkTool(),
                    mController.getInkColor(),
                    mController.getInkBaseWidth(),
                    baseWidthScale,
                    mAccumulator.getPointTransform(),
                    mDensity);
            while (true) {
                final StrokePoint point = mAccumulator.pollPendingPoint();
                if (point == null) {
                    break;
                }
                tracker.tryPush(point);
            }
            mObjectManager.beginStroke(tracker);
        }
        mObjectManager.endStroke();
        mAccumulator.endManipulation();
        mController.notifyStateChanged(this);
        return true;
    }

    /**
     * Consumes flings only while a manipulation is active.
     */
    @Override
    public boolean onFling(
            MotionEvent motionEvent0, MotionEvent motionEvent, float velocityX, float velocityY) {
        if (!mController.canDraw()) {
            return false;
        }
        if (mAccumulator.getState() == Accumulator.ManipulationState.IDLE) {
            return false;
        }
        return true;
    }

    /**
     * A pinch during an active gesture disables and suspends it, so no further points are queued
     * or drawn; any stroke already begun is ended by onScrollEnd.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        if (!mController.canDraw()) {
            return false;
        }
        if (mAccumulator.getState() == Accumulator.ManipulationState.IDLE) {
            return false;
        }
        mAccumulator.disable();
        return true;
    }

    /**
     * Consumed only while a manipulation is active, matching onScaleBegin.
     */
    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        if (!mController.canDraw()) {
            return false;
        }
        if (mAccumulator.getState() == Accumulator.ManipulationState.IDLE) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        if (!mController.canDraw()) {
            return false;
        }
        if (mAccumulator.getState() == Accumulator.ManipulationState.IDLE) {
            return false;
        }
        return true;
    }

    /**
     * Availability queries delegate straight to the object manager's history.
     */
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

    /**
     * Undo, redo and clear each change the manager's history and then notify the controller of the
     * new state.
     */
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
}
