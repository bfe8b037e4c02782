/*
 * Wraps a UI layer fetched asynchronously from a Source, drawing a substitute layer until it
 * arrives and a message layer for progress and errors. activate starts the fetch under the write
 * lock; progress is posted to the main dispatcher and shown in the message layer, and the result
 * is detached from its holder, given any state saved by restoreStateFrom, and parked in
 * mPendingLayer. onNextFrame moves the pending layer into mActiveLayer only outside transitions,
 * and deactivate cancels the fetch and drops the pending layer, after which the active layer is
 * dropped on a later frame. Touch, gesture and state calls go to the active layer when there is
 * one.
 */
package tv.dratenix.rendering.layers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.promise.Canceller;
import tv.dratenix.promise.Defer;
import tv.dratenix.promise.Deferred;
import tv.dratenix.promise.Dispatcher;
import tv.dratenix.promise.FinishCallback;
import tv.dratenix.promise.FinishParams;
import tv.dratenix.promise.Progress;
import tv.dratenix.promise.ProgressReporter;
import tv.dratenix.promise.Promise;
import tv.dratenix.promise.ThenCallback;
import tv.dratenix.promise.ThenParams;
import tv.dratenix.promise.Transfer;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.ScaleTranslation;

public final class LazyLoadingUILayer<TRenderContext extends RenderContext>
    extends BaseUILayer<TRenderContext>
{
    /**
     * Produces the UI layer through a promise whose value is a holder; transfer progress goes to
     * the reporter.
     */
    public interface Source<TRenderContext extends RenderContext>
    {
        @NonNull
        Promise<UILayerHolder<TRenderContext>> promiseGetUILayer(
            @NonNull ProgressReporter<Transfer<Progress>> reporter);
    }

    private final Source<TRenderContext> mSource;
    /**
     * mSubstitute is drawn in place of the UI layer until one is active; mMessageLayer is drawn
     * after whichever of the two is shown and receives progress and errors.
     */
    private final Layer<TRenderContext> mSubstitute;
    private final MessageLayer<TRenderContext> mMessageLayer;

    private final ReadWriteLock mLock;
    /**
     * True between activate and deactivate; the load callback and prepareRenderingLayer check it
     * to drop results that arrive after deactivation.
     */
    private final AtomicBoolean mIsActivated;
    /**
     * Loaded layer waiting for the next eligible frame; mActiveLayer is the one frames, touches
     * and state go to.
     */
    private final AtomicReference<UILayer<TRenderContext>> mPendingLayer;
    private final AtomicReference<UILayer<TRenderContext>> mActiveLayer;
    /**
     * Non-null only while a fetch is in flight; onDrawFrame and the progress handler read it to
     * tell a running load from a finished one.
     */
    private final AtomicReference<Canceller> mLayerLoadingCanceller;
    /**
     * State handed to restoreStateFrom before any layer was active, kept until the next loaded
     * layer takes it.
     */
    private final AtomicReference<Bundle> mRestoredState;

    private boolean mIsReadied;
    /**
     * Transition flag of the previous onNextFrame, used to hold back layer swaps for one frame
     * after a transition ends.
     */
    private boolean mParentInTransition;

    public LazyLoadingUILayer(
        @NonNull Source<TRenderContext> source,
        Layer<TRenderContext> substitute,
        MessageLayer<TRenderContext> messageLayer)
    {
        super();

        mSource = source;
        mSubstitute = substitute;
        mMessageLayer = messageLayer;
        mLock = new ReentrantReadWriteLock();
        mIsActivated = new AtomicBoolean();
        mPendingLayer = new AtomicReference<>();
        mActiveLayer = new AtomicReference<>();
        mLayerLoadingCanceller = new AtomicReference<>();
        mRestoredState = new AtomicReference<>();
    }

    /**
     * Blocks while activate or deactivate holds the write lock, so it returns the flag as left by
     * a completed call.
     */
    public boolean isActivated()
    {
        mLock.readLock().lock();
        try {
            return mIsActivated.get();
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Starts the fetch once: repeated calls while activated return early, and a recycled layer
     * never starts one. The canceller is stored after submit while the write lock is still held.
     */
    public void activate()
    {
        if (isRecycled()) {
            return;
        }

        mLock.writeLock().lock();
        try {
            if (mIsActivated.getAndSet(true)) {
                // Already activated.
                return;
            }

            // Clears any error or progress left from an earlier load.
            mMessageLayer.clearMessage();

            Canceller canceller = mSource
                .promiseGetUILayer(new ProgressReporter<Transfer<Progress>>() {
                    @Override
                    public void report(final Transfer<Progress> simpleProgress)
                    {
                        if (simpleProgress.getCancelToken().isCanceled()) {
                            return;
                        }

                        Dispatcher.getMainDispatcher().post(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (isRecycled()) {
                                    return;
                                }

                                if (simpleProgress.getCancelToken().isCanceled()) {
                                    return;
                                }

                                // A null canceller means the load already finished or was
                                // cancelled, so a late progress report must not overwrite the
                                // result or error message.
                                if (mLayerLoadingCanceller.get() == null) {
                                    return;
                                }

                                mMessageLayer.setProgressMessage(
                                    simpleProgress.getData().getPercentage(),
                                    simpleProgress.getData().getMessage());
                            }
                        });
                    }
                })
                .then(new ThenCallback<UILayerHolder<TRenderContext>, Void>() {
                    @Override
                    public Deferred<Void> run(final ThenParams<UILayerHolder<TRenderContext>> params)
                        throws Exception
                    {
                        // A cancelled deferred stops the chain without touching any layer.
                        if (params.getCancelToken().isCanceled()) {
                            return Defer.cancel();
                        }

                        // The hand-off runs on the main dispatcher and repeats the recycled,
                        // cancelled and activated checks because any of them can change while the
                        // call waits.
                        return Dispatcher.getMainDispatcher().call(new Callable<Void>() {
                            @Override
                            @SuppressWarnings("TryFinallyCanBeTryWithResources")
                            public Void call() throws Exception
                            {
                                if (isRecycled()) {
                                    return null;
                                }

                                if (params.getCancelToken().isCanceled()) {
                                    return null;
                                }

                                mLock.writeLock().lock();
                                try {
                                    if (!mIsActivated.get()) {
                                        // Already deactivated.
                                        return null;
                                    }

                                    // Marks the load finished before handling the outcome, so
                                    // onDrawFrame starts returning true and further progress
                                    // reports are ignored.
                                    mLayerLoadingCanceller.set(null);

                                    Exception exception = params.getException();
                                    if (exception != null) {
                                        LoiLog.w("Error occurred.", exception);

                                        // On failure the message layer shows the error and no
                                        // layer is parked, so the substitute stays in use.
                                        mMessageLayer.setError(exception);

                                        return null;
                                    }

                                    mMessageLayer.clearMessage();

                                    // From here this class recycles the detached layer when it is
                                    // replaced or discarded.
                                    UILayer<TRenderContext> value = params
                                        .getValue()
                                        .detachAsUILayer();

                                    // State saved before any layer existed is applied once, to the
                                    // first layer that loads; a failed restore is only logged.
                                    Bundle restoringState = mRestoredState.getAndSet(null);
                                    if (restoringState != null) {
                                        try {
                                            LoiLog.d("restore");
                                            value.restoreStateFrom(restoringState);
                                        } catch (IOException e) {
                                            LoiLog.w("Failed to restore state.", e);
                                        }
                                    }

                                    UILayer<TRenderContext> pendingLayer = value;

                                    // Only the newest loaded layer waits; an older one that no
                                    // frame took is recycled.
                                    UILayer<TRenderContext> discardedLayer =
                                        mPendingLayer.getAndSet(pendingLayer);
                                    if (discardedLayer != null) {
                                        discardedLayer.recycle();
                                    }
                                } finally {
                                    mLock.writeLock().unlock();
                                }

                                return null;
                            }
                        });
                    }
                })
                .finish(new FinishCallback<Void>() {
                    @Override
                    public void run(FinishParams<Void> params)
                    {
                        // Cancellation is silent; any exception left at the end of the chain is
                        // only logged.
                        if (params.getCancelToken().isCanceled()) {
                            return;
                        }

                        Exception exception = params.getException();
                        if (exception != null) {
                            LoiLog.w("Error occurred.", exception);
                        }
                    }
                })
                .submit();

            mLayerLoadingCanceller.set(canceller);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Cancels the fetch, clears the message and recycles the pending layer. The active layer is
     * left for prepareRenderingLayer to drop on a later frame, so the drawn layer is only swapped
     * on the frame path.
     */
    public void deactivate()
    {
        mLock.writeLock().lock();
        try {
            if (!mIsActivated.getAndSet(false)) {
                // Already deactivated.
                return;
            }

            Canceller loadingCanceller = mLayerLoadingCanceller.getAndSet(null);

            if (loadingCanceller != null) {
                loadingCanceller.cancel();
            }

            mMessageLayer.clearMessage();

            // Discard pending layer.
            UILayer<TRenderContext> pendingLayer = mPendingLayer.getAndSet(null);
            if (pendingLayer != null) {
                pendingLayer.recycle();
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * deactivate runs first so no fetch can park a new layer, then the active, substitute and
     * message layers are recycled.
     */
    @Override
    protected void onRecycle()
    {
        deactivate();

        UILayer<TRenderContext> activeLayer = mActiveLayer.get();
        if (activeLayer != null) {
            activeLayer.recycle();
        }

        mSubstitute.recycle();
        mMessageLayer.recycle();
    }

    @Override
    public boolean isReadied()
    {
        return mIsReadied;
    }

    @Override
    protected void onInvalidate()
    {
        // Invalidates all three children and clears the readied flag; the pending layer is
        // untouched.
        mIsReadied = false;

        Layer<TRenderContext> activeLayer = mActiveLayer.get();
        if (activeLayer != null) {
            activeLayer.invalidate();
        }

        mSubstitute.invalidate();

        mMessageLayer.invalidate();
    }

    @Override
    protected void onReset(long timeStamp, TRenderContext renderContext)
    {
        // The context is trimmed only after an active layer is reset. Clearing mParentInTransition
        // lets the next frame outside a transition swap layers.
        Layer<TRenderContext> activeLayer = mActiveLayer.get();
        if (activeLayer != null) {
            activeLayer.reset(timeStamp, renderContext);

            renderContext.trim();
        }

        mSubstitute.reset(timeStamp, renderContext);

        mMessageLayer.reset(timeStamp, renderContext);

        mParentInTransition = false;

        mIsReadied = true;
    }

    /**
     * Taking and clearing under the write lock keeps this from interleaving with the load callback
     * replacing the pending layer.
     */
    private UILayer<TRenderContext> pollPendingLayer()
    {
        mLock.writeLock().lock();
        try {
            return mPendingLayer.getAndSet(null);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Installs a waiting layer or, when deactivated with nothing waiting, drops the active one.
     * The old active layer is invalidated and recycled before the new one is reset, and a layer
     * that arrives after deactivation is recycled instead of shown.
     */
    private void prepareRenderingLayer(long timeStamp, TRenderContext renderContext)
    {
        UILayer<TRenderContext> newLayer = pollPendingLayer();

        if (newLayer != null) {
            // There were pending layer.

            UILayer<TRenderContext> discardedLayer =
                mActiveLayer.getAndSet(null);

            if (discardedLayer != null) {
                // Discard current active layer.
                discardedLayer.invalidate();
                discardedLayer.recycle();
            }

            // Deactivation can happen between the load callback parking the layer and this frame.
            if (!mIsActivated.get()) {
                // Already deactivated.
                // Discard new layer.
                newLayer.recycle();
            } else {
                // Mark as active layer.
                newLayer.reset(timeStamp, renderContext);

                renderContext.trim();

                mActiveLayer.set(newLayer);
            }
        } else if (!mIsActivated.get()) {
            // No pending layers and not activated.

            // Deactivate active layer.
            Layer<TRenderContext> discardedLayer = mActiveLayer.getAndSet(null);
            if (discardedLayer != null) {
                discardedLayer.invalidate();
                discardedLayer.recycle();
            }
        }
    }

    @Override
    protected boolean onNextFrame(
        long timeStamp,
        TRenderContext renderContext,
        boolean inTransition)
    {
        // Swaps only when neither this frame nor the previous one is in a transition: with
        // inTransition true, false, false the swap happens on the third frame, since the second
        // still sees the stored true.
        if (!inTransition && !mParentInTransition) {
            // Lazily update the rendering layer.
            prepareRenderingLayer(timeStamp, renderContext);
        }

        mParentInTransition = inTransition;

        Layer<TRenderContext> activeLayer = mActiveLayer.get();

        boolean direction = false;

        if (activeLayer != null) {
            if (activeLayer.nextFrame(timeStamp, renderContext, inTransition)) {
                direction = true;
            }
        } else {
            if (mSubstitute.nextFrame(timeStamp, renderContext, inTransition)) {
                direction = true;
            }
        }

        if (mMessageLayer.nextFrame(timeStamp, renderContext, inTransition)) {
            direction = true;
        }

        // True when the shown child or the message layer asks for another frame, or during a
        // transition.
        return (direction || inTransition);
    }

    @Override
    protected boolean onPrepareFrame(
        long timeStamp,
        TRenderContext renderContext,
        ScaleTranslation translation)
    {
        Layer<TRenderContext> activeLayer = mActiveLayer.get();

        // Ready only when the shown child, active or substitute, and the message layer are all
        // ready.
        boolean ready = true;

        if (activeLayer != null) {
            if (!activeLayer.prepareFrame(timeStamp, renderContext, translation)) {
                ready = false;
            }
        } else {
            if (!mSubstitute.prepareFrame(timeStamp, renderContext, translation)) {
                ready = false;
            }
        }

        if (!mMessageLayer.prepareFrame(timeStamp, renderContext, translation)) {
            ready = false;
        }

        return ready;
    }

    @Override
    protected boolean onDrawFrame(
        long timeStamp,
        TRenderContext renderContext,
        ScaleTranslation translation)
    {
        Layer<TRenderContext> activeLayer = mActiveLayer.get();

        // The message layer is drawn after the shown child in both branches.
        if (activeLayer != null) {
            activeLayer.drawFrame(timeStamp, renderContext, translation);
            mMessageLayer.drawFrame(timeStamp, renderContext, translation);
        } else {
            mSubstitute.drawFrame(timeStamp, renderContext, translation);
            mMessageLayer.drawFrame(timeStamp, renderContext, translation);
        }

        // Returns false on every frame while a fetch is running, and true otherwise, including
        // before activation and after deactivation.
        return (mLayerLoadingCanceller.get() == null);
    }

    @Override
    protected void onEndFrame()
    {
        UILayer<TRenderContext> activeLayer = mActiveLayer.get();

        // Ends the frame of whichever child was drawn in place, active or substitute.
        if (activeLayer != null) {
            activeLayer.endFrame();
        } else {
            mSubstitute.endFrame();
        }
    }

    @Override
    public boolean isTouchDrainDisabled()
    {
        // This and the touch and gesture calls below go only to the active layer; without one they
        // report not handled, and the substitute gets none of them.
        UILayer<TRenderContext> activeLayer = mActiveLayer.get();

        return (activeLayer != null) && activeLayer.isTouchDrainDisabled();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        UILayer<TRenderContext> activeLayer = mActiveLayer.get();

        return (activeLayer != null) && activeLayer.onTouch(view, event);
    }

    @Override
    public boolean onScrollBegin(MotionEvent e)
    {
        UILayer<TRenderContext> activeLayer = mActiveLayer.get();

        return (activeLayer != null) && activeLayer.onScrollBegin(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        UILayer<TRenderContext> activeLayer = mActiveLayer.get();

        return (activeLayer != null) && activeLayer.onScroll(
            e1,
            e2,
            distanceX,
            distanceY);
    }

    @Override
    public boolean onScrollEnd(MotionEvent e)
    {
        UILayer<TRenderContext> activeLayer = mActiveLayer.get();

        return (activeLayer != null) && activeLayer.onScrollEnd(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        UILayer<TRenderContext> activeLayer = mActiveLayer.get();

        return (activeLayer != null) && activeLayer.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        UILayer<TRenderContext> activeLayer = mActiveLayer.get();

        return (activeLayer != null) && activeLayer.onScaleBegin(detector);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        UILayer<TRenderContext> activeLayer = mActiveLayer.get();

        return (activeLayer != null) && activeLayer.onScale(detector);
    }

    @Override
    public boolean onScaleEnd(ScaleGestureDetector detector)
    {
        UILayer<TRenderContext> activeLayer = mActiveLayer.get();

        return (activeLayer != null) && activeLayer.onScaleEnd(detector);
    }

    @Override
    public void feedback()
    {
        UILayer<TRenderContext> activeLayer = mActiveLayer.get();

        if (activeLayer != null) {
            activeLayer.feedback();
        }
    }

    @Override
    public void saveStateTo(Bundle outState) throws IOException
    {
        // Saves nothing until a layer is active; a pending layer's state is not written.
        UILayer<TRenderContext> activeLayer = mActiveLayer.get();

        if (activeLayer != null) {
            activeLayer.saveStateTo(outState);
        }
    }

    @Override
    public void restoreStateFrom(Bundle savedInstanceState) throws IOException
    {
        mLock.writeLock().lock();
        try {
            // Applies state at once to an active layer, else stores it for the activate callback
            // to apply to the next loaded layer; a later call before then replaces the stored
            // state.
            UILayer<TRenderContext> activeLayer = mActiveLayer.get();

            if (activeLayer == null) {
                LoiLog.d("delay restore");

                mRestoredState.set(savedInstanceState);
            } else {
                LoiLog.d("restore");

                activeLayer.restoreStateFrom(savedInstanceState);
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }
}
