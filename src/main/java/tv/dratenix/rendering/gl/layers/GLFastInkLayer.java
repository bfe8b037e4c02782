/*
 * Turns single-finger touch input into ink strokes and draws the stroke history of a
 * GLInkObjectManager onto a GLSprite. Touches go through Accumulator, which buffers points until
 * the first pointer moves past the touch slop; a stroke tracker is then created, fed the buffered
 * points and handed to the manager, later moves add points, pointer up ends the stroke and a scale
 * gesture cancels it. Rendering keeps a fit canvas drawn at view-fit scale, a zoom canvas drawn
 * for one exact content-to-screen transform and a drawing canvas for uncacheable content; frame
 * events decide in onPrepareFrame which canvas to rebuild, and onDrawFrame composites them.
 * RunnerState holds the transforms under a read-write lock, and touch input can start a stroke
 * only after a prepared frame has stored the content-to-screen transform. Ink data arrives from
 * the provider through merge, and feedback hands dirty data back through Source.store.
 */
package tv.dratenix.rendering.gl.layers;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.ink.GLInkObjectManager;
import tv.dratenix.rendering.gl.ink.GLInkOperationHistory;
import tv.dratenix.rendering.gl.ink.GLInkRenderTarget;
import tv.dratenix.rendering.gl.ink.GLInkStrokeTracker;
import tv.dratenix.rendering.gl.ink.GLInkStrokeTrackers;
import tv.dratenix.rendering.gl.ink.GLSingleInkRenderTarget;
import tv.dratenix.rendering.ink.InkObjectDataProvider;
import tv.dratenix.rendering.ink.InkObjectDataSet;
import tv.dratenix.rendering.ink.StrokePoint;
import tv.dratenix.rendering.layers.BaseUILayer;
import tv.dratenix.rendering.layers.DrawController;
import tv.dratenix.rendering.layers.DrawLayer;
import tv.dratenix.rendering.layers.InkUtils;
import tv.dratenix.rendering.utils.AnimationState;
import tv.dratenix.rendering.utils.FrameEvent;
import tv.dratenix.rendering.utils.FrameInvalidator;
import tv.dratenix.rendering.utils.LayerUtils;
import tv.dratenix.rendering.utils.PaddingAnim;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

/**
 * Registers itself with the DrawController, which it notifies after every change to the undo, redo
 * or clear state.
 */
public class GLFastInkLayer extends BaseUILayer<GLSprite> implements DrawLayer
{
    private final String mTag;
    private final PaddingAnim mPaddingAnim;
    /**
     * Supplies the content and canvas sizes and receives the dirty data set in feedback.
     */
    private final Source mSource;
    private final DrawController mController;
    private final InkObjectDataProvider mProvider;
    /**
     * Transforms and rendering flag shared by the frame callbacks and the touch handlers.
     */
    private final RunnerState mRunnerState;
    private final Accumulator mAccumulator;
    /**
     * Display density, passed to every render target and to each stroke tracker.
     */
    private final float mDensity;
    /**
     * Not final because onRecycle closes it and sets it to null.
     */
    private GLInkObjectManager mObjectManager;
    /**
     * Drawn with the canvas-to-content and no-padding content-to-client transforms, so it does not
     * depend on the layer zoom and can be rescaled while a transform animates.
     */
    private GLInkRenderTarget mFitCanvas;
    /**
     * Drawn directly in screen space for the transform kept in mZoomTransform.
     */
    private GLInkRenderTarget mZoomCanvas;
    /**
     * Receives what drawTo renders with mUncacheableSeekPoint and is drawn over the cached
     * canvases; it is attached only while a manipulation is not IDLE.
     */
    private GLSingleInkRenderTarget mDrawingCanvas;

    /**
     * All five events come from one FrameInvalidator, which is also handed to the object manager.
     */
    private final FrameEvent mDirtyEvent;
    private final FrameEvent mFitInvalidateEvent;
    private final FrameEvent mFitUpdateEvent;
    private final FrameEvent mZoomInvalidateEvent;
    private final FrameEvent mZoomUpdateEvent;
    /**
     * Progress markers given to drawTo for each target; each is reset when its canvas is
     * invalidated, and onDrawFrame skips a target whose marker is empty.
     */
    private final GLInkObjectManager.SeekPoint mFitSeekPoint;
    private final GLInkObjectManager.SeekPoint mZoomSeekPoint;
    private final GLInkObjectManager.UncacheableSeekPoint mUncacheableSeekPoint;
    private final AnimationState mAnimationState;
    /**
     * Written by suspendRendering and resumeRendering and copied into RunnerState at the start of
     * each frame in onNextFrame.
     */
    private final AtomicBoolean mRendering;

    /**
     * Set true by onReset and false by onInvalidate.
     */
    private boolean mIsReadied;
    /**
     * Content-to-screen transform the zoom canvas was last drawn with; null means the zoom canvas
     * must be rebuilt before it can be reused.
     */
    private ScaleTranslation mZoomTransform;

    public GLFastInkLayer(Context context, Source source, InkObjectDataProvider provider, DrawController controller, String tag)
    {
        // The content size is checked before anything else is built or registered.
        LayerUtils.ensureContentSize(source.getContentWidth(), source.getContentHeight());

        mProvider = provider;
        mSource = source;
        mController = controller;
        mTag = tag;

        mPaddingAnim = new PaddingAnim();
        mRunnerState = new RunnerState(mSource);
        mAccumulator = new Accumulator(context);
        mDensity = context.getResources().getDisplayMetrics().density;

        FrameInvalidator invalidator = new FrameInvalidator();
        mDirtyEvent = invalidator.addUpdateEvent();
        mFitInvalidateEvent = invalidator.addInvalidateEvent();
        mFitUpdateEvent = invalidator.addUpdateEvent();
        mZoomInvalidateEvent = invalidator.addInvalidateEvent();
        mZoomUpdateEvent = invalidator.addUpdateEvent();

        mObjectManager = new GLInkObjectManager(invalidator, provider);
        mFitSeekPoint = new GLInkObjectManager.SeekPoint();
        mZoomSeekPoint = new GLInkObjectManager.SeekPoint();
        mUncacheableSeekPoint = new GLInkObjectManager.UncacheableSeekPoint();
        mFitCanvas = new GLInkRenderTarget(mDensity);
        mZoomCanvas = new GLInkRenderTarget(mDensity);
        mDrawingCanvas = new GLSingleInkRenderTarget(mDensity);
        mAnimationState = new AnimationState();
        mRendering = new AtomicBoolean(true);

        // Registration comes before the first data pull, so the notifyStateChanged call inside
        // merge goes to a layer the controller already knows.
        mController.registerLayer(this);
        // Each provider notification pops at most one data set and merges it.
        mProvider.setOnDataNotifiedListener(new InkObjectDataProvider.OnDataNotifiedListener()
        {
            @Override
            public void onInkObjectDataProviderDataNotified()
            {
                provideData();
            }
        });
        provideData();
        // Data loaded during construction is marked clean, so saveDirtyDataSet in feedback does
        // not count it as a change.
        mObjectManager.clearDirty();
    }

    private void provideData()
    {
        // popData may return null; in that case nothing is merged and the controller is not
        // notified.
        InkObjectDataSet dataSet = mProvider.popData();
        if (dataSet != null)
        {
            merge(dataSet);
        }
    }

    @Override
    public void saveStateTo(Bundle bundle) throws IOException
    {
        LoiLog.d("save");
        // The operation history is stored under mTag, so the matching restoreStateFrom reads it
        // back with the same key.
        GLInkOperationHistory.SavedState savedState = mObjectManager.saveHistory();
        bundle.putParcelable(mTag, savedState);
    }

    @Override
    public void restoreStateFrom(Bundle bundle) throws IOException
    {
        LoiLog.d("restore");
        // A null bundle or a missing entry leaves the history untouched and sends no notification.
        if (bundle == null)
        {
            return;
        }

        GLInkOperationHistory.SavedState savedState = bundle.getParcelable(mTag);
        if (savedState != null)
        {
            mObjectManager.restoreHistory(savedState);
            LoiLog.d("canUndo=" + mObjectManager.canUndo() + ", canRedo=" + mObjectManager.canRedo() + ", canClear=" + mObjectManager.canClear());
            mController.notifyStateChanged(this);
        }
    }

    private void merge(InkObjectDataSet dataSet)
    {
        mObjectManager.merge(dataSet);
        mController.notifyStateChanged(this);
    }

    @Override
    public void feedback()
    {
        LoiLog.d("begin feedback");
        // The current canvas size is passed on; a null result means there is nothing to store.
        InkObjectDataSet dataSet = mObjectManager.saveDirtyDataSet(mSource.getCanvasWidth(), mSource.getCanvasHeight());
        if (dataSet != null)
        {
            LoiLog.d("store feedback");
            mSource.store(dataSet);
        }
    }

    @Override
    protected void onRecycle()
    {
        LoiLog.d("cleaning.");
        // Unregisters first, then closes the manager and sets it to null; a failure while closing
        // the provider is logged and not rethrown.
        mController.unregisterLayer(this);

        if (mObjectManager != null)
        {
            mObjectManager.close();
            mObjectManager = null;
        }

        try
        {
            mProvider.close();
        }
        catch (Exception e)
        {
            LoiLog.w("Error occurred.", e);
        }
    }

    @Override
    public boolean isReadied()
    {
        return mIsReadied;
    }

    @Override
    protected void onInvalidate()
    {
        // Clearing readiness in RunnerState too makes getScreenToCanvasTransform return null, so
        // onPointerDown refuses new strokes until a prepared frame stores a content-to-screen
        // transform again.
        mIsReadied = false;
        mRunnerState.invalidate();
        mZoomTransform = null;
        mFitCanvas.detachFromSprite();
        mZoomCanvas.detachFromSprite();
        mDrawingCanvas.detachFromSprite();
    }

    @Override
    protected void onReset(long frameTime, GLSprite sprite)
    {
        // Rebuilds the padding layout and transforms for the sprite size; only the fit and zoom
        // canvases are attached here, and the drawing canvas is attached later in onPrepareFrame
        // when a manipulation starts.
        mPaddingAnim.reset(sprite.getWidth(), sprite.getHeight(), sprite.getContentPadding(), mSource.getContentWidth(), mSource.getContentHeight());
        mRunnerState.reset(sprite.getWidth(), sprite.getHeight());
        mFitCanvas.attachToSprite(sprite);
        mZoomCanvas.attachToSprite(sprite);
        mZoomTransform = null;
        mAnimationState.reset();

        // After the manager is invalidated and the dirty event is set, the fit canvas is rebuilt
        // and redrawn here only if its events are signaled, using the drawTo overload without the
        // drawing canvas.
        mObjectManager.invalidate();
        mDirtyEvent.set();
        mIsReadied = true;

        if (mFitInvalidateEvent.isSignaled())
        {
            mFitInvalidateEvent.beginFrame();
            mFitSeekPoint.reset();
            mFitCanvas.invalidate();
            mFitUpdateEvent.set();
            mFitInvalidateEvent.endFrame();
        }
        if (mFitUpdateEvent.isSignaled())
        {
            mFitUpdateEvent.beginFrame();
            // Maps canvas units to content units and then to the unzoomed, unpadded client layout,
            // so the fit canvas ignores the layer transform.
            ScaleTranslation transform = mRunnerState.getCanvasToContentTransform().multiply(mRunnerState.getNoPaddingContentToClientTransform());
            mObjectManager.drawTo(mFitCanvas, transform, mFitSeekPoint);
            mFitUpdateEvent.endFrame();
        }
    }

    @Override
    protected boolean onNextFrame(long frameTime, GLSprite sprite, boolean dirty)
    {
        // Each change in padding animation, rendering flag or canvas size marks the layer dirty; a
        // new canvas size also invalidates both cached canvases, because both were drawn through
        // the old canvas-to-content transform.
        if (mPaddingAnim.update(frameTime, sprite.getWidth(), sprite.getHeight(), sprite.getContentPadding(), mSource.getContentWidth(), mSource.getContentHeight()))
        {
            mDirtyEvent.set();
        }
        if (mRunnerState.setRendering(mRendering.get()))
        {
            mDirtyEvent.set();
        }
        if (mRunnerState.handleCanvasSizeChanged())
        {
            mDirtyEvent.set();
            mFitInvalidateEvent.set();
            mZoomInvalidateEvent.set();
        }
        // Releases the drawing canvas once the gesture is over.
        if (mAccumulator.getState() == ManipulationState.IDLE && mDrawingCanvas.isAttachedToSprite())
        {
            mDrawingCanvas.detachFromSprite();
        }

        // A frame is requested while the dirty event is signaled or the layer transform is still
        // animating.
        return mDirtyEvent.isSignaled() || mAnimationState.isAnimating();
    }

    @Override
    protected boolean onPrepareFrame(long frameTime, GLSprite sprite, ScaleTranslation layerTransform)
    {
        // While rendering is suspended no event is consumed, so pending work waits until rendering
        // resumes.
        if (!mRunnerState.isRendering()) return true;

        // Ends in onDrawFrame only on the path that is not animating.
        mDirtyEvent.beginFrame();

        if (mAccumulator.getState() != ManipulationState.IDLE && !mDrawingCanvas.isAttachedToSprite())
        {
            mDrawingCanvas.attachToSprite(sprite);
        }

        // Any difference from the previous frame's layer transform, such as a pan or a pinch,
        // counts as animation; an unchanged transform lets the animation try to stop.
        if (!layerTransform.equals(mRunnerState.getLayerTransform()))
        {
            mAnimationState.setAnimation();
        }
        else
        {
            mAnimationState.tryStopAnimation();
        }
        mRunnerState.setLayerTransform(layerTransform);

        ScaleTranslation contentTransform = mPaddingAnim.getContentTransform(frameTime);
        ScaleTranslation offsetTransform = mPaddingAnim.getOffsetTransform(frameTime);

        // Content to screen is the padding content transform, then the layer transform, then the
        // padding offset; prefixing canvas to content gives the transform used to draw canvas
        // units straight to the screen.
        ScaleTranslation contentToScreenTransform = contentTransform.multiply(layerTransform).multiply(offsetTransform);
        mRunnerState.setContentToScreenTransform(contentToScreenTransform);
        ScaleTranslation canvasToScreenTransform = mRunnerState.getCanvasToContentTransform().multiply(contentToScreenTransform);

        // For example, scaleX 1.5 counts as zoomed, while scaleX and scaleY both 1.0 do not.
        boolean zoomed = layerTransform.scaleX > 1.0f || layerTransform.scaleY > 1.0f;
        // The fit path is used while anything is animating, because the fit canvas does not depend
        // on the screen transform and can be rescaled without redrawing; it is also used when the
        // view is unzoomed and has no padding.
        if (mAnimationState.isAnimating() || mPaddingAnim.isInTransition() || (!zoomed && mPaddingAnim.hasNoPadding()))
        {
            if (mFitInvalidateEvent.isSignaled())
            {
                mFitInvalidateEvent.beginFrame();
                mFitSeekPoint.reset();
                mFitCanvas.invalidate();
                mFitUpdateEvent.set();
                mFitInvalidateEvent.endFrame();
            }
            if (mFitUpdateEvent.isSignaled())
            {
                mFitUpdateEvent.beginFrame();
                ScaleTranslation transform = mRunnerState.getCanvasToContentTransform().multiply(mRunnerState.getNoPaddingContentToClientTransform());
                // The drawing canvas gets the canvas-to-screen transform, so uncacheable content
                // is drawn at screen resolution even on the fit path.
                mObjectManager.drawTo(mFitCanvas, transform, mFitSeekPoint, mDrawingCanvas, canvasToScreenTransform, mUncacheableSeekPoint);
                mFitUpdateEvent.endFrame();
            }
            // A pending zoom update is not applied here; it becomes a full zoom invalidation and
            // mZoomTransform is cleared, so the zoom path rebuilds the canvas from scratch next
            // time.
            if (mZoomUpdateEvent.isSignaled())
            {
                mZoomInvalidateEvent.set();
                mZoomTransform = null;
            }
        }
        else
        {
            // The zoom canvas is valid for one exact transform; a change, or a null
            // mZoomTransform, forces a rebuild.
            if (!contentToScreenTransform.equals(mZoomTransform))
            {
                mZoomInvalidateEvent.set();
            }
            if (mZoomInvalidateEvent.isSignaled())
            {
                mZoomInvalidateEvent.beginFrame();
                mZoomSeekPoint.reset();
                mZoomCanvas.invalidate();
                mZoomUpdateEvent.set();
                // Stays null until the update below completes and records the transform it drew
                // with.
                mZoomTransform = null;
                mZoomInvalidateEvent.endFrame();
            }
            if (mZoomUpdateEvent.isSignaled())
            {
                mZoomUpdateEvent.beginFrame();
                mObjectManager.drawTo(mZoomCanvas, canvasToScreenTransform, mZoomSeekPoint, mDrawingCanvas, canvasToScreenTransform, mUncacheableSeekPoint);
                mZoomTransform = contentToScreenTransform;
                mZoomUpdateEvent.endFrame();
            }
        }

        return true;
    }

    @Override
    protected boolean onDrawFrame(long frameTime, GLSprite sprite, ScaleTranslation layerTransform)
    {
        if (!mRunnerState.isRendering()) return true;

        GLInkObjectManager.SeekPoint seekPoint = null;

        // While animating, the cached textures are rescaled instead of redrawn.
        if (mAnimationState.isAnimating() || mPaddingAnim.isInTransition())
        {
            if (!mZoomSeekPoint.isEmpty() && mZoomTransform != null)
            {
                ScaleTranslation transform = mPaddingAnim.getTransform(frameTime, layerTransform);
                // Maps zoom canvas pixels from where they were drawn to where they sit now; for
                // example, a canvas drawn at scale 2 shown at scale 3 gives a bounds scale of 1.5.
                ScaleTranslation bounds = mZoomTransform.invert().multiply(transform);

                if (!mFitSeekPoint.isEmpty())
                {
                    // The zoom canvas rectangle is drawn into the stencil, then the fit texture is
                    // drawn under the equal-zero test, so it fills only the area outside that
                    // rectangle before the zoom texture is drawn on top; the nested finally blocks
                    // close the stencil pass and turn the test off even if a draw throws.
                    sprite.enableStencilTest();
                    try
                    {
                        sprite.beginDrawStencil();
                        try
                        {
                            sprite.clearStencil();
                            sprite.setStencilFuncAlwaysNotZero();
                            sprite.drawRect(-1, 0, 0, mZoomCanvas.getWidth(), mZoomCanvas.getHeight(), bounds.scaleX, bounds.scaleY, bounds.translateX, bounds.translateY);
                        }
                        finally
                        {
                            sprite.endDrawStencil();
                        }
                        sprite.setStencilFuncEqualZero();

                        ScaleTranslation fitTransform = mRunnerState.getNoPaddingContentToClientTransform().invert().multiply(transform);
                        sprite.drawTexture(mFitCanvas.getTexture(), fitTransform.scaleX, fitTransform.scaleY, fitTransform.translateX, fitTransform.translateY, true);
                    }
                    finally
                    {
                        sprite.disableStencilTest();
                    }
                }
                sprite.drawTexture(mZoomCanvas.getTexture(), bounds.scaleX, bounds.scaleY, bounds.translateX, bounds.translateY, true);
                seekPoint = mFitSeekPoint;
            }
            else if (!mFitSeekPoint.isEmpty())
            {
                // With no usable zoom canvas, the fit texture is mapped from its unpadded client
                // layout back to content and then through the current padding and layer transform.
                ScaleTranslation transform = mRunnerState.getNoPaddingContentToClientTransform().invert().multiply(mPaddingAnim.getTransform(frameTime, layerTransform));
                sprite.drawTexture(mFitCanvas.getTexture(), transform.scaleX, transform.scaleY, transform.translateX, transform.translateY, true);
                seekPoint = mFitSeekPoint;
            }
        }
        else
        {
            boolean zoomed = layerTransform.scaleX > 1.0f || layerTransform.scaleY > 1.0f;
            // When steady, the zoom texture already matches the screen transform and is drawn with
            // no extra transform; otherwise the fit texture is used.
            if (zoomed || !mPaddingAnim.hasNoPadding())
            {
                if (!mZoomSeekPoint.isEmpty())
                {
                    sprite.drawTexture(mZoomCanvas.getTexture(), true);
                    seekPoint = mZoomSeekPoint;
                }
            }
            else
            {
                if (!mFitSeekPoint.isEmpty())
                {
                    ScaleTranslation transform = mRunnerState.getNoPaddingContentToClientTransform().invert().multiply(mPaddingAnim.getTransform(frameTime, layerTransform));
                    sprite.drawTexture(mFitCanvas.getTexture(), transform.scaleX, transform.scaleY, transform.translateX, transform.translateY, true);
                    seekPoint = mFitSeekPoint;
                }
            }

            mDirtyEvent.endFrame();
        }

        // Uncacheable content is drawn over whichever cached texture was drawn.
        if (!mUncacheableSeekPoint.isEmpty())
        {
            sprite.drawTexture(mDrawingCanvas.getTexture(), true);
        }

        // Runs only if a cached texture was drawn; drawPendings receives that texture's seek
        // point, the uncacheable seek point and the same canvas-to-screen composition that
        // onPrepareFrame built.
        if (seekPoint != null)
        {
            ScaleTranslation contentTransform = mPaddingAnim.getContentTransform(frameTime);
            ScaleTranslation offsetTransform = mPaddingAnim.getOffsetTransform(frameTime);
            ScaleTranslation transform = contentTransform.multiply(layerTransform).multiply(offsetTransform);
            transform = mRunnerState.getCanvasToContentTransform().multiply(transform);

            mObjectManager.drawPendings(sprite, transform, seekPoint, mUncacheableSeekPoint);
        }

        return true;
    }

    @Override
    public boolean isTouchDrainDisabled()
    {
        // True only while drawing is allowed and a scale gesture has suspended the accumulator;
        // the flag stays set until the next manipulation begins.
        return mController.canDraw() && mAccumulator.isSuspended();
    }

    @Override
    public boolean onTouch(View view, MotionEvent e)
    {
        // When drawing is not allowed, no touch event is consumed.
        if (!mController.canDraw()) return false;

        switch (e.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                return onPointerDown(e);
            // A secondary pointer going up, or a cancel, ends the whole manipulation just as a
            // primary up does.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                return onPointerUp(e);
            case MotionEvent.ACTION_MOVE:
                return onPointerMove(e);
        }

        return false;
    }

    private boolean onPointerDown(MotionEvent e)
    {
        // Before the first prepared frame after a reset the transform is null and the touch is
        // refused; a second pointer going down is refused too, because tryBeginManipulation
        // accepts only from IDLE.
        ScaleTranslation transform = mRunnerState.getScreenToCanvasTransform();
        return transform != null && mAccumulator.tryBeginManipulation(transform, e);
    }

    private boolean onPointerMove(MotionEvent e)
    {
        // push updates the state first, and the switch then acts on the new state.
        mAccumulator.push(e);

        switch (mAccumulator.getState())
        {
            case IDLE:
                return false;
            case WAIT_FOR_INPUT:
                return true;
            case REACH_THRESHOLD:
                // The state becomes TRIGGERED before the tracker is built, so later moves go
                // straight to pushStrokePoint.
                mAccumulator.trigger();

                // The ink width scale follows the canvas size, so strokes keep proportion across
                // canvas resolutions.
                float inkWidthScale = InkUtils.getInkWidthScale(mSource.getCanvasWidth(), mSource.getCanvasHeight());
                GLInkStrokeTracker tracker = GLInkStrokeTrackers.createStrokeTracker(
                        mController.getActiveInkTool(), mController.getInkColor(), mController.getInkBaseWidth(), inkWidthScale, mAccumulator.getPointTransform(), mDensity);
                if (tracker != null)
                {
                    StrokePoint point;
                    // Replays every buffered point, from the down point to the one that crossed
                    // the threshold, before the stroke is started.
                    while ((point = mAccumulator.pollPendingPoint()) != null)
                    {
                        tracker.tryPush(point);
                    }
                    mObjectManager.beginStroke(tracker);
                }

                return true;
            case TRIGGERED:
                mObjectManager.pushStrokePoint(StrokePoint.fromMotionEvent(e));
                return true;
            // A disabled gesture still consumes moves, so they are not handled elsewhere until
            // pointer up.
            case DISABLED:
                return true;
        }

        return false;
    }

    private boolean onPointerUp(MotionEvent e)
    {
        if (mAccumulator.getState() == ManipulationState.IDLE) return false;

        // A tap or short drag that never reached the threshold still becomes a stroke: the
        // buffered points start it, and because trigger sets TRIGGERED, the next block adds the up
        // point and ends it.
        if (mAccumulator.getState() == ManipulationState.WAIT_FOR_INPUT)
        {
            mAccumulator.trigger();

            float inkWidthScale = InkUtils.getInkWidthScale(mSource.getCanvasWidth(), mSource.getCanvasHeight());
            GLInkStrokeTracker tracker = GLInkStrokeTrackers.createStrokeTracker(
                    mController.getActiveInkTool(), mController.getInkColor(), mController.getInkBaseWidth(), inkWidthScale, mAccumulator.getPointTransform(), mDensity);
            if (tracker != null)
            {
                StrokePoint point;
                while ((point = mAccumulator.pollPendingPoint()) != null)
                {
                    tracker.tryPush(point);
                }
                mObjectManager.beginStroke(tracker);
            }
        }
        if (mAccumulator.getState() == ManipulationState.TRIGGERED)
        {
            StrokePoint point = StrokePoint.fromMotionEvent(e);
            mObjectManager.pushStrokePoint(point);
            mObjectManager.endStroke();
        }

        // Any state other than IDLE, DISABLED included, returns to IDLE here and notifies the
        // controller.
        mAccumulator.endManipulation();
        mController.notifyStateChanged(this);
        return true;
    }

    @Override
    public boolean onScrollBegin(MotionEvent e)
    {
        return mController.canDraw();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return mController.canDraw();
    }

    @Override
    public boolean onScrollEnd(MotionEvent e)
    {
        return mController.canDraw();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        if (!mController.canDraw()) return false;

        // Velocity is recorded only during a manipulation.
        if (mAccumulator.getState() == ManipulationState.IDLE)
        {
            return false;
        }

        mAccumulator.setFling(velocityX, velocityY);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        if (!mController.canDraw()) return false;

        if (mAccumulator.getState() == ManipulationState.IDLE)
        {
            return false;
        }

        // A pinch during a manipulation suspends the accumulator and discards the stroke; the
        // state stays DISABLED until pointer up ends the manipulation.
        mAccumulator.disable();
        mObjectManager.cancelStroke();

        mController.notifyStateChanged(this);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        return mController.canDraw() && mAccumulator.getState() != ManipulationState.IDLE;
    }

    @Override
    public boolean onScaleEnd(ScaleGestureDetector detector)
    {
        return mController.canDraw() && mAccumulator.getState() != ManipulationState.IDLE;
    }

    @Override
    public void abortManipulation()
    {
        // With no manipulation in progress this does nothing and sends no notification.
        if (mAccumulator.getState() == ManipulationState.IDLE)
        {
            return;
        }

        mAccumulator.endManipulation();
        mObjectManager.cancelStroke();

        mController.notifyStateChanged(this);
    }

    @Override
    public boolean canUndo()
    {
        return mObjectManager.canUndo();
    }

    @Override
    public boolean canRedo()
    {
        return mObjectManager.canRedo();
    }

    @Override
    public boolean canClear()
    {
        return mObjectManager.canClear();
    }

    @Override
    public void undo()
    {
        mObjectManager.undo();
        mController.notifyStateChanged(this);
    }

    @Override
    public void redo()
    {
        mObjectManager.redo();
        mController.notifyStateChanged(this);
    }

    @Override
    public void clear()
    {
        mObjectManager.clear();
        mController.notifyStateChanged(this);
    }

    @Override
    public boolean isRendering()
    {
        return mRendering.get();
    }

    @Override
    public void suspendRendering()
    {
        // getAndSet means the controller is notified only on a real change; RunnerState picks up
        // the new flag at the next onNextFrame.
        if (mRendering.getAndSet(false))
        {
            mController.notifyStateChanged(this);
        }
    }

    @Override
    public void resumeRendering()
    {
        if (!mRendering.getAndSet(true))
        {
            mController.notifyStateChanged(this);
        }
    }

    @Override
    protected void onEndFrame()
    {
    }

    /**
     * Per-gesture touch state: the buffered points before the slop is crossed, the pointer that
     * started the gesture and the screen-to-canvas transform captured at pointer down.
     */
    private static final class Accumulator
    {
        private ManipulationState mState;
        private ScaleTranslation mPointTransform;
        private Deque<StrokePoint> mPendingPoints;
        private final int mThresholdPixels;
        private int mStartPointerId;
        private boolean mIsSuspended;

        private boolean mHasFling;
        private float mVelocityX;
        private float mVelocityY;

        private Accumulator(Context context)
        {
            mState = ManipulationState.IDLE;
            mPointTransform = ScaleTranslation.IDENTITY;
            // Touch slop from the platform, compared against point distances in the units
            // StrokePoint.fromMotionEvent produces.
            mThresholdPixels = ViewConfiguration.get(context).getScaledTouchSlop();
            mPendingPoints = new ArrayDeque<StrokePoint>();
        }

        ScaleTranslation getPointTransform()
        {
            return mPointTransform;
        }

        ManipulationState getState()
        {
            return mState;
        }

        boolean isSuspended()
        {
            return mIsSuspended;
        }

        boolean tryBeginManipulation(ScaleTranslation pointTransform, MotionEvent e)
        {
            // Only one manipulation at a time; a call while one is in progress changes nothing.
            if (mState != ManipulationState.IDLE)
            {
                return false;
            }

            mPointTransform = pointTransform;
            mIsSuspended = false;
            mHasFling = false;
            mPendingPoints.clear();
            // The pointer at the action index is the one that went down, so later moves must
            // report this id.
            mStartPointerId = e.getPointerId(e.getActionIndex());
            mPendingPoints.addLast(StrokePoint.fromMotionEvent(e));
            mState = ManipulationState.WAIT_FOR_INPUT;
            return true;
        }

        void endManipulation()
        {
            // Buffered points and the suspended flag are left as they are; tryBeginManipulation
            // clears them at the next start.
            mState = ManipulationState.IDLE;
        }

        void push(MotionEvent e)
        {
            // Ignored when idle or after a scale gesture has suspended input.
            if (mState == ManipulationState.IDLE || mIsSuspended)
            {
                return;
            }

            int pointerId = e.getPointerId(e.getActionIndex());
            // A move whose pointer id differs from the starting pointer disables the stroke for
            // the rest of the gesture.
            if (mStartPointerId != pointerId)
            {
                mState = ManipulationState.DISABLED;
                return;
            }
            // Points are buffered only while waiting for the threshold; in other states only the
            // pointer check applies.
            if (mState != ManipulationState.WAIT_FOR_INPUT)
            {
                return;
            }

            StrokePoint point = StrokePoint.fromMotionEvent(e);
            mPendingPoints.addLast(point);

            StrokePoint firstPoint = mPendingPoints.getFirst();
            // Distance from the down point; for example, with a slop of 8, a move from (0, 0) to
            // (6, 6) gives about 8.49 and reaches the threshold.
            float distance = Math2D.vectorLength(point.getX() - firstPoint.getX(), point.getY() - firstPoint.getY());
            if (distance >= mThresholdPixels)
            {
                mState = ManipulationState.REACH_THRESHOLD;
            }
        }

        void trigger()
        {
            mState = ManipulationState.TRIGGERED;
        }

        StrokePoint pollPendingPoint()
        {
            return mPendingPoints.pollFirst();
        }

        void disable()
        {
            mIsSuspended = true;
            mState = ManipulationState.DISABLED;
        }

        public boolean hasFling()
        {
            return mHasFling;
        }

        public float getVelocityX()
        {
            return mVelocityX;
        }

        public float getVelocityY()
        {
            return mVelocityY;
        }

        void setFling(float velocityX, float velocityY)
        {
            mHasFling = true;
            mVelocityX = velocityX;
            mVelocityY = velocityY;
        }
    }

    /**
     * A gesture goes IDLE, then WAIT_FOR_INPUT, REACH_THRESHOLD and TRIGGERED; DISABLED is entered
     * on a pointer mismatch or a scale gesture; endManipulation returns any state to IDLE.
     */
    private enum ManipulationState
    {
        IDLE,
        WAIT_FOR_INPUT,
        REACH_THRESHOLD,
        TRIGGERED,
        DISABLED,
    }

    /**
     * The lock keeps the transforms written by the frame callbacks consistent with the reads made
     * by touch handling through getScreenToCanvasTransform.
     */
    private static final class RunnerState
    {
        private final Source mSource;
        private boolean mRendering;
        private final ReentrantReadWriteLock mLock;
        /**
         * False after invalidate and true once setContentToScreenTransform has run, which gates
         * getScreenToCanvasTransform.
         */
        private final AtomicBoolean mIsReadied;
        private float mCanvasWidth;
        private float mCanvasHeight;
        private ScaleTranslation mLayerTransform;
        private ScaleTranslation mNoPaddingContentToClientTransform;
        private ScaleTranslation mContentToScreenTransform;
        private ScaleTranslation mCanvasToContentTransform;
        private ScaleTranslation mContentToCanvasTransform;

        private RunnerState(Source source)
        {
            mSource = source;
            mRendering = true;
            mLock = new ReentrantReadWriteLock();
            mIsReadied = new AtomicBoolean();
            mLayerTransform = ScaleTranslation.IDENTITY;
            mNoPaddingContentToClientTransform = ScaleTranslation.IDENTITY;
            mContentToScreenTransform = ScaleTranslation.IDENTITY;
            mCanvasToContentTransform = ScaleTranslation.IDENTITY;
            mContentToCanvasTransform = ScaleTranslation.IDENTITY;
        }

        void invalidate()
        {
            mLock.writeLock().lock();
            try
            {
                mIsReadied.set(false);
            }
            finally
            {
                mLock.writeLock().unlock();
            }
        }

        void reset(int veiwWidth, int veiwHeight)
        {
            mLock.writeLock().lock();
            try
            {
                // The content is placed into the returned rect; for example, content 100 by 50 and
                // a rect with left 0, top 50, width 200 and height 100 give scales 2 and 2 and a
                // translation of (0, 50).
                RectF bounds = Math2D.uniformRect(mSource.getContentWidth(), mSource.getContentHeight(), veiwWidth, veiwHeight);
                mNoPaddingContentToClientTransform = new ScaleTranslation(
                        bounds.width() / mSource.getContentWidth(), bounds.height() / mSource.getContentHeight(), bounds.left, bounds.top);
                // Records the canvas size that handleCanvasSizeChanged compares against.
                mCanvasWidth = mSource.getCanvasWidth();
                mCanvasHeight = mSource.getCanvasHeight();
                mCanvasToContentTransform = InkUtils.canvasToContent(mSource.getContentWidth(), mSource.getContentHeight(), mCanvasWidth, mCanvasHeight);
                mContentToCanvasTransform = InkUtils.contentToCanvas(mSource.getContentWidth(), mSource.getContentHeight(), mCanvasWidth, mCanvasHeight);
            }
            finally
            {
                mLock.writeLock().unlock();
            }
        }

        boolean isRendering()
        {
            return mRendering;
        }

        boolean setRendering(boolean rendering)
        {
            if (mRendering == rendering) return false;
            mRendering = rendering;
            return true;
        }

        boolean handleCanvasSizeChanged()
        {
            // A cheap unlocked check comes first, and it is repeated under the write lock; true is
            // returned only when the stored size really changed, and the early false still
            // releases the lock through finally.
            if (mCanvasWidth != mSource.getCanvasWidth() || mCanvasHeight != mSource.getCanvasHeight())
            {
                mLock.writeLock().lock();
                try
                {
                    if (mCanvasWidth != mSource.getCanvasWidth() || mCanvasHeight != mSource.getCanvasHeight())
                    {
                        mCanvasWidth = mSource.getCanvasWidth();
                        mCanvasHeight = mSource.getCanvasHeight();
                        mCanvasToContentTransform = InkUtils.canvasToContent(mSource.getContentWidth(), mSource.getContentHeight(), mCanvasWidth, mCanvasHeight);
                        mContentToCanvasTransform = InkUtils.contentToCanvas(mSource.getContentWidth(), mSource.getContentHeight(), mCanvasWidth, mCanvasHeight);
                    }
                    else
                    {
                        return false;
                    }
                }
                finally
                {
                    mLock.writeLock().unlock();
                }
                return true;
            }
            return false;
        }

        ScaleTranslation getNoPaddingContentToClientTransform()
        {
            mLock.readLock().lock();
            try
            {
                return mNoPaddingContentToClientTransform;
            }
            finally
            {
                mLock.readLock().unlock();
            }
        }

        ScaleTranslation getCanvasToContentTransform()
        {
            mLock.readLock().lock();
            try
            {
                return mCanvasToContentTransform;
            }
            finally
            {
                mLock.readLock().unlock();
            }
        }

        /**
         * Storing this transform is what makes the state ready for touch input.
         */
        void setContentToScreenTransform(ScaleTranslation transform)
        {
            mLock.writeLock().lock();
            try
            {
                mContentToScreenTransform = transform;
                mIsReadied.set(true);
            }
            finally
            {
                mLock.writeLock().unlock();
            }
        }

        ScaleTranslation getLayerTransform()
        {
            mLock.readLock().lock();
            try
            {
                return mLayerTransform;
            }
            finally
            {
                mLock.readLock().unlock();
            }
        }

        void setLayerTransform(ScaleTranslation transform)
        {
            mLock.writeLock().lock();
            try
            {
                mLayerTransform = transform;
            }
            finally
            {
                mLock.writeLock().unlock();
            }
        }

        ScaleTranslation getScreenToCanvasTransform()
        {
            mLock.readLock().lock();
            try
            {
                if (!mIsReadied.get())
                {
                    return null;
                }

                // Inverts content to screen and then applies content to canvas, mapping a screen
                // touch into canvas units; both transforms are read under one read lock.
                return mContentToScreenTransform.invert().multiply(mContentToCanvasTransform);
            }
            finally
            {
                mLock.readLock().unlock();
            }
        }
    }

    /**
     * Content size is the layout size used for padding and fitting, and canvas size is the ink
     * resolution; store receives the dirty data produced by feedback.
     */
    public interface Source
    {
        float getContentWidth();

        float getContentHeight();

        void store(InkObjectDataSet dataSet);

        float getCanvasWidth();

        float getCanvasHeight();
    }
}
