/*
 * Shows an image fetched from a Source at a mipmap level matched to the render context's pixel
 * count, and fetches it again when that size or the source's generation changes. onReset and
 * onNextFrame call loadLayer, which under the write lock cancels any load in flight and starts a
 * new promise. Each progress report is posted to the main dispatcher, turned into a layer by the
 * ImageLayerFactory, and parked in mPendingLayer. The next onNextFrame moves that pending layer
 * into mRenderingLayer, and the prepare, draw and end frame calls delegate to it; recycling
 * cancels the load and recycles both held layers.
 */
package tv.dratenix.rendering.layers;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.promise.Canceller;
import tv.dratenix.promise.Dispatcher;
import tv.dratenix.promise.FinishCallback;
import tv.dratenix.promise.FinishParams;
import tv.dratenix.promise.ProgressReporter;
import tv.dratenix.promise.Promise;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.layers.GLImageLayer;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.BitmapAndOrientation;
import tv.dratenix.utils.MipmapLevel;
import tv.dratenix.utils.MipmapProgress;
import tv.dratenix.utils.MipmapSpec;
import tv.dratenix.utils.ScaleTranslation;

public final class LazyLoadingImageLayer<TRenderContext extends RenderContext>
    extends BaseLayer<TRenderContext>
{
    /**
     * Supplies the image. promiseGetImage delivers bitmaps through the reporter rather than as the
     * promise value, and getGeneration is compared with the value stored when a load starts, to
     * tell when the image must be fetched again.
     */
    public interface Source
    {
        @NonNull
        Promise<Void> promiseGetImage(
            @NonNull MipmapLevel level,
            @NonNull ProgressReporter<MipmapProgress> reporter);

        String getId();

        int getGeneration();
    }

    /**
     * Turns a loaded bitmap into a child layer of the same render context type; the source id is
     * passed as the first argument.
     */
    public interface ImageLayerFactory<TRenderContext extends RenderContext>
    {
        Layer<TRenderContext> createImageLayer(
            String id,
            BitmapAndOrientation bitmapAndOrientation);
    }

    /**
     * Canvas variant: the id argument is not passed on, only the bitmap and orientation.
     */
    public static ImageLayerFactory<CanvasProxy> IMAGE_LAYER_FACTORY =
        new ImageLayerFactory<CanvasProxy>() {
            @Override
            public Layer<CanvasProxy> createImageLayer(
                String id,
                BitmapAndOrientation bitmapAndOrientation)
            {
                return new InstantImageLayer(bitmapAndOrientation, null);
            }
        };

    /**
     * GL variant, which passes the source id through to GLImageLayer.
     */
    public static ImageLayerFactory<GLSprite> GL_IMAGE_LAYER_FACTORY =
        new ImageLayerFactory<GLSprite>() {
            @Override
            public Layer<GLSprite> createImageLayer(
                String id,
                BitmapAndOrientation bitmapAndOrientation)
            {
                return new GLImageLayer(id, bitmapAndOrientation, true);
            }
        };

    private final Source mSource;
    private final ImageLayerFactory<TRenderContext> mImageLayerFactory;

    /**
     * Guards the load state and the pending layer against the callbacks posted to the main
     * dispatcher.
     */
    private final ReadWriteLock mLock;
    /**
     * Newest layer built from a progress report and not yet taken by prepareRenderingLayer; null
     * when nothing is waiting.
     */
    private final AtomicReference<Layer<TRenderContext>> mPendingLayer;

    /**
     * Generation and mipmap level the current load was started for; a null level means no load
     * since construction or the last unload.
     */
    private final AtomicLong mGeneration;
    private final AtomicReference<MipmapLevel> mLevel;

    /**
     * Exception from the last finished load, and the canceller of the load in flight, which is
     * null once it finishes or is cancelled.
     */
    private final AtomicReference<Exception> mLoadingError;
    private final AtomicReference<Canceller> mLoadingCanceller;

    /**
     * Layer currently drawn; the frame methods read and replace it without the lock.
     */
    private Layer<TRenderContext> mRenderingLayer;

    private boolean mIsReadied;

    public LazyLoadingImageLayer(
        Source source,
        ImageLayerFactory<TRenderContext> imageLayerFactory)
    {
        super();

        mSource = source;
        mImageLayerFactory = imageLayerFactory;

        mLock = new ReentrantReadWriteLock();
        mPendingLayer = new AtomicReference<>();

        mGeneration = new AtomicLong();
        mLevel = new AtomicReference<>();

        mLoadingError = new AtomicReference<>();
        mLoadingCanceller = new AtomicReference<>();
    }

    /**
     * True when no level is recorded, when the source generation moved on, or when the pixel count
     * maps to another level. For example a change from 1920x1080 to 1280x720 turns 2,073,600
     * pixels into 921,600; if MipmapSpec.estimate places those in different levels a new load
     * starts, while an unchanged size and generation returns false so per-frame calls do nothing.
     */
    private boolean isDirty(int width, int height)
    {
        MipmapLevel level = mLevel.get();
        if (level == null) {
            return true;
        }

        if (mSource.getGeneration() != mGeneration.get()) {
            return true;
        }

        MipmapLevel expectedLevel = MipmapSpec.estimate(width * height);

        return expectedLevel != level;
    }

    private Layer<TRenderContext> createImageLayer(BitmapAndOrientation bitmapAndOrientation)
    {
        return mImageLayerFactory.createImageLayer(mSource.getId(), bitmapAndOrientation);
    }

    /**
     * Called on every reset and frame; the isDirty check inside the write lock makes it start a
     * load only after a change of size or generation, or after an unload.
     */
    private void loadLayer(int width, int height)
    {
        mLock.writeLock().lock();
        try {
            if (!isDirty(width, height)) {
                return;
            }

            final MipmapLevel level = MipmapSpec.estimate(width * height);
            final long generation = mSource.getGeneration();

            // The previous load is cancelled here, so an older load cannot deliver a bitmap while
            // a newer one runs.
            Canceller previousCanceller = mLoadingCanceller.getAndSet(null);
            if (previousCanceller != null) {
                previousCanceller.cancel();
            }

            // Reports may arrive more than once; each builds a fresh layer that replaces any
            // pending one not yet shown.
            final Canceller loadingCanceller = mSource
                .promiseGetImage(level, new ProgressReporter<MipmapProgress>() {
                    @Override
                    public void report(final MipmapProgress progress)
                    {
                        Dispatcher.getMainDispatcher().post(new Runnable() {
                            @Override
                            public void run()
                            {
                                mLock.writeLock().lock();
                                try {
                                    // The layer may be recycled or this load cancelled between
                                    // posting and running; in either case no layer is built.
                                    if (isRecycled()) {
                                        return;
                                    }

                                    if (progress.getCancelToken().isCanceled()) {
                                        return;
                                    }

                                    Layer<TRenderContext> pendingLayer =
                                        createImageLayer(progress.getBitmapAndOrientation());

                                    // Mark as ready.
                                    pendingLayer = mPendingLayer.getAndSet(pendingLayer);
                                    if (pendingLayer != null) {
                                        // Discard original value.
                                        pendingLayer.recycle();
                                    }
                                } finally {
                                    mLock.writeLock().unlock();
                                }
                            }
                        });
                    }
                })
                .finish(new FinishCallback<Void>() {
                    @Override
                    public void run(@NonNull final FinishParams<Void> params)
                    {
                        // The cancel check is repeated after posting because cancellation can
                        // happen in between; without the second check a superseded load could
                        // clear the canceller of the load that replaced it.
                        if (params.getCancelToken().isCanceled()) {
                            return;
                        }

                        Dispatcher.getMainDispatcher().post(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (isRecycled()) {
                                    return;
                                }

                                if (params.getCancelToken().isCanceled()) {
                                    return;
                                }

                                // Clear canceller.
                                mLock.writeLock().lock();
                                try {
                                    mLoadingCanceller.set(null);

                                    Exception exception = params.getException();
                                    if (exception != null) {
                                        LoiLog.w("Failed to load image.", exception);

                                        mLoadingError.set(exception);
                                    }
                                } finally {
                                    mLock.writeLock().unlock();
                                }
                            }
                        });
                    }
                })
                .submit();

            // Recording level and generation makes isDirty return false for the same size and
            // generation, so later frames do not restart this load.
            mLevel.set(level);
            mGeneration.set(generation);
            mLoadingCanceller.set(loadingCanceller);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Cancels the load, forgets level and error so the next loadLayer fetches again, and recycles
     * the rendering and pending layers.
     */
    private void unloadLayer()
    {
        mLock.writeLock().lock();
        try {
            Canceller loadingCanceller = mLoadingCanceller.getAndSet(null);

            if (loadingCanceller != null) {
                loadingCanceller.cancel();
            }

            mLoadingError.set(null);
            mLevel.set(null);

            if (mRenderingLayer != null) {
                // Immediately recycle rendering layer.
                mRenderingLayer.recycle();
            }

            // Clear pending layer.
            Layer<TRenderContext> pendingLayer = mPendingLayer.getAndSet(null);
            if (pendingLayer != null) {
                pendingLayer.recycle();
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Taking and clearing under the lock hands each built layer to the rendering side at most
     * once.
     */
    private Layer<TRenderContext> pollPendingLayer()
    {
        mLock.writeLock().lock();
        try {
            return mPendingLayer.getAndSet(null);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * The old rendering layer is invalidated and recycled before the new one is reset with this
     * frame's time stamp and context.
     */
    private void prepareRenderingLayer(long timeStamp, TRenderContext renderContext)
    {
        Layer<TRenderContext> applyLayer = pollPendingLayer();
        if (applyLayer == null) {
            // No pending layer.
            return;
        }

        if (mRenderingLayer != null) {
            mRenderingLayer.invalidate();
            mRenderingLayer.recycle();
            mRenderingLayer = null;
        }

        // Set the loaded bitmap.
        mRenderingLayer = applyLayer;
        mRenderingLayer.reset(timeStamp, renderContext);
    }

    @Override
    protected void onRecycle()
    {
        unloadLayer();
    }

    @Override
    public boolean isReadied()
    {
        return mIsReadied;
    }

    @Override
    protected void onInvalidate()
    {
        // The pending layer is left in place; only the readied flag and the rendering layer are
        // affected.
        mIsReadied = false;

        if (mRenderingLayer != null) {
            mRenderingLayer.invalidate();
        }
    }

    @Override
    protected void onReset(long timeStamp, TRenderContext renderContext)
    {
        // The load is checked for the context's size before the current rendering layer is reset;
        // the layer is marked readied at the end.
        loadLayer(renderContext.getWidth(), renderContext.getHeight());

        // Ensure that the rendering layer is reset.
        if (mRenderingLayer != null) {
            mRenderingLayer.reset(timeStamp, renderContext);
        }

        mIsReadied = true;
    }

    @Override
    protected boolean onNextFrame(
        long timeStamp,
        TRenderContext renderContext,
        boolean inTransition)
    {
        // Order matters: loadLayer may start a fetch, then prepareRenderingLayer installs any
        // layer a report parked, so a parked image is used on this frame. Returns false while
        // nothing has been loaded.
        loadLayer(renderContext.getWidth(), renderContext.getHeight());

        // Lazily update the rendering layer.
        prepareRenderingLayer(timeStamp, renderContext);

        return (mRenderingLayer != null) &&
            mRenderingLayer.nextFrame(timeStamp, renderContext, inTransition);
    }

    @Override
    protected boolean onPrepareFrame(
        long timeStamp,
        TRenderContext renderContext,
        ScaleTranslation translation)
    {
        // With no image yet there is nothing to wait for, so the frame counts as prepared.
        return (mRenderingLayer == null) ||
            mRenderingLayer.prepareFrame(timeStamp, renderContext, translation);
    }

    @Override
    protected boolean onDrawFrame(
        long timeStamp,
        TRenderContext renderContext,
        ScaleTranslation translation)
    {
        // Returns false when nothing was drawn because no image is loaded.
        if (mRenderingLayer == null) {
            return false;
        }

        mRenderingLayer.drawFrame(timeStamp, renderContext, translation);

        return true;
    }

    @Override
    protected void onEndFrame()
    {
        if (mRenderingLayer == null) {
            return;
        }

        mRenderingLayer.endFrame();
    }

    /**
     * Nothing is saved or restored; the image comes only from the Source through loadLayer.
     */
    @Override
    public void saveStateTo(Bundle outState) throws IOException
    {
    }

    @Override
    public void restoreStateFrom(Bundle savedInstanceState) throws IOException
    {
    }
}
