/*
 * Collects layers and touch listeners into one composite that acts as both a Layer and a UILayer,
 * forwarding each lifecycle call to the children in order. Layers are drawn in the order appended,
 * while listeners are polled newest first, so a UI layer appended last draws on top and sees
 * touches first. The composite leaves the composer through one of the detach methods, after which
 * close no longer recycles it. If it is never detached, close recycles it.
 */
package tv.dratenix.rendering.layers;

import android.os.Bundle;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import tv.dratenix.promise.Dispatcher;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.ScaleTranslation;

/**
 * Builds Layer object from individual layers.
 */
public final class LayerComposer<TRenderContext extends RenderContext>
implements Closeable, LayerHolder<TRenderContext>, UILayerHolder<TRenderContext>
{
    /**
     * Null once detached or closed; the append methods must not be called after that, and close
     * then has nothing to recycle.
     */
    private CompositeLayer<TRenderContext> mCompositeLayer;

    public LayerComposer() {
        mCompositeLayer = new CompositeLayer<>();
    }

    @NonNull
    public LayerComposer<TRenderContext> appendLayer(@Nullable final Layer<TRenderContext> layer) {
        mCompositeLayer.appendLayer(layer);
        return this;
    }

    @NonNull
    public LayerComposer<TRenderContext> appendListener(@Nullable final TouchListener listener) {
        mCompositeLayer.appendListener(listener);
        return this;
    }

    @NonNull
    public LayerComposer<TRenderContext> appendUILayer(@Nullable final UILayer<TRenderContext> layer) {
        mCompositeLayer.appendUILayer(layer);
        return this;
    }

    @Override
    @NonNull
    public Layer<TRenderContext> detachAsLayer() {
        final CompositeLayer<TRenderContext> compositeLayer = mCompositeLayer;
        mCompositeLayer = null;
        compositeLayer.clearListeners();
        return compositeLayer;
    }

    @NonNull
    @Override
    public UILayer<TRenderContext> detachAsUILayer() {
        final CompositeLayer<TRenderContext> compositeLayer = mCompositeLayer;
        mCompositeLayer = null;
        return compositeLayer;
    }

    @NonNull
    public UILayer<TRenderContext> unsafeGetLayer() {
        return mCompositeLayer;
    }

    @Override
    @SuppressWarnings("CheckStyle")
    public void close() {
        final CompositeLayer layer = mCompositeLayer;
        mCompositeLayer = null;
        if (layer != null) {
            Dispatcher.getMainDispatcher().run(new Runnable() {
                @Override
                public void run() {
                    LoiLog.d("CompositeLayer recycle.");
                    layer.recycle();
                }
            });
        }
    }

    private static final class CompositeLayer<TRenderContext extends RenderContext>
    extends BaseUILayer<TRenderContext>
    {
        /**
         * Drawing and lifecycle order: the first layer appended is drawn first, so later layers
         * paint over earlier ones.
         */
        private final Deque<Layer<TRenderContext>> mLayers;
        /**
         * Touch order: the most recently appended listener or UI layer is asked first.
         */
        private final Deque<TouchListener> mListeners;

        public CompositeLayer() {
            mLayers = new ArrayDeque<>();
            mListeners = new ArrayDeque<>();
        }

        public void appendLayer(@Nullable final Layer<TRenderContext> layer) {
            if (layer == null)
                return;
            mLayers.addLast(layer);
        }

        public void appendListener(@Nullable final TouchListener listener) {
            if (listener == null)
                return;
            mListeners.addFirst(listener);
        }

        public void appendUILayer(@Nullable final UILayer<TRenderContext> uiLayer) {
            if (uiLayer == null)
                return;
            mLayers.addLast(uiLayer);
            mListeners.addFirst(uiLayer);
        }

        public void clearListeners() {
            mListeners.clear();
        }

        @Override
        protected void onRecycle() {
            for (final Layer<TRenderContext> layer : mLayers)
                layer.recycle();
        }

        @Override
        public boolean isReadied() {
            // Every child is asked even after one reports not ready; the result is true only if
            // all are ready, and true for an empty composite.
            boolean mPreparedState = true;
            for (final Layer<TRenderContext> layer : mLayers)
                if (!layer.isReadied())
                    mPreparedState = false;
            return mPreparedState;
        }

        @Override
        protected void onInvalidate() {
            for (final Layer<TRenderContext> layer : mLayers)
                layer.invalidate();
        }

        @Override
        protected void onReset(final long frameTime, final TRenderContext renderContext) {
            for (final Layer<TRenderContext> layer : mLayers)
                layer.reset(frameTime, renderContext);
        }

        @Override
        protected boolean onNextFrame(final long frameTime, final TRenderContext renderContext, final boolean inTransition) {
            boolean forcedRepaint = false;
            // No short-circuit: each child gets its nextFrame call so its own frame is opened, and
            // one child needing a repaint makes the whole composite report a repaint.
            for (final Layer<TRenderContext> layer : mLayers)
                if (layer.nextFrame(frameTime, renderContext, inTransition))
                    forcedRepaint = true;
            return forcedRepaint;
        }

        @Override
        protected boolean onPrepareFrame(final long frameTime, final TRenderContext renderContext, final ScaleTranslation viewportTranslation) {
            // Likewise every child prepares, and the composite counts as complete only when all
            // children report complete.
            boolean interruptRequested = false;
            for (final Layer<TRenderContext> layer : mLayers)
                if (!layer.prepareFrame(frameTime, renderContext, viewportTranslation))
                    interruptRequested = true;
            return !interruptRequested;
        }

        @Override
        protected boolean onDrawFrame(final long frameTime, final TRenderContext renderContext, final ScaleTranslation viewportTranslation) {
            boolean interruptRequested = false;
            for (final Layer<TRenderContext> layer : mLayers) {
                // Each child draws between a save and a restore of the render context, so a
                // transform a child applies, such as the translate and scale of the image and ink
                // layers, does not carry into the next child. The finally block restores even if
                // drawing throws.
                final int saveCount = renderContext.saveState();
                try {
                    if (!layer.drawFrame(frameTime, renderContext, viewportTranslation))
                        interruptRequested = true;
                } finally {
                    renderContext.restoreState(saveCount);
                }
            }
            return !interruptRequested;
        }

        @Override
        protected void onEndFrame() {
            for (final Layer<TRenderContext> layer : mLayers)
                layer.endFrame();
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            // The first listener that handles the event ends the dispatch. The composite then
            // reports the event handled unless that listener has touch draining disabled, so such
            // a listener consumes the event here yet lets it look unhandled outside. With no
            // listeners the result is false, and the gesture methods below follow the same rule.
            for (final TouchListener listener : mListeners) {
                if (listener.onTouch(view, motionEvent)) {
                    return !listener.isTouchDrainDisabled();
                }
            }
            return false;
        }

        @Override
        public boolean onScrollBegin(final MotionEvent motionEvent) {
            for (final TouchListener listener : mListeners) {
                if (listener.onScrollBegin(motionEvent)) {
                    return !listener.isTouchDrainDisabled();
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(
                final MotionEvent motionEvent1,
                final MotionEvent motionEvent2,
                final float distanceX,
                final float distanceY) {
            for (final TouchListener listener : mListeners) {
                if (listener.onScroll(motionEvent1, motionEvent2, distanceX, distanceY)) {
                    return !listener.isTouchDrainDisabled();
                }
            }
            return false;
        }

        @Override
        public boolean onScrollEnd(final MotionEvent lastEvent) {
            for (final TouchListener listener : mListeners) {
                if (listener.onScrollEnd(lastEvent)) {
                    return !listener.isTouchDrainDisabled();
                }
            }
            return false;
        }

        @Override
        public boolean onFling(
                final MotionEvent scrollBeginEvent,
                final MotionEvent scrollEndEvent,
                final float velocityX,
                final float velocityY) {
            for (final TouchListener listener : mListeners) {
                if (listener.onFling(scrollBeginEvent, scrollEndEvent, velocityX, velocityY)) {
                    return !listener.isTouchDrainDisabled();
                }
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector scaleGestureDetector) {
            for (final TouchListener listener : mListeners) {
                if (listener.onScaleBegin(scaleGestureDetector)) {
                    return !listener.isTouchDrainDisabled();
                }
            }
            return false;
        }

        @Override
        public boolean onScale(final ScaleGestureDetector scaleGestureDetector) {
            for (final TouchListener listener : mListeners) {
                if (listener.onScale(scaleGestureDetector)) {
                    return !listener.isTouchDrainDisabled();
                }
            }
            return false;
        }

        @Override
        public boolean onScaleEnd(final ScaleGestureDetector scaleGestureDetector) {
            for (final TouchListener listener : mListeners) {
                if (listener.onScaleEnd(scaleGestureDetector)) {
                    return !listener.isTouchDrainDisabled();
                }
            }
            return false;
        }

        @Override
        public boolean isTouchDrainDisabled() {
            // The composite itself never disables draining; its children's settings are applied
            // per event in the dispatch methods above.
            return false;
        }

        @Override
        public void abortManipulation() {
            for (final TouchListener listener : mListeners) {
                listener.abortManipulation();
            }
        }

        @Override
        public void saveStateTo(final Bundle bundle) throws IOException {
            // Children save in drawing order into the same bundle; an IOException from one stops
            // the remaining children.
            for (final Layer<TRenderContext> layer : mLayers) {
                layer.saveStateTo(bundle);
            }
        }

        @Override
        public void restoreStateFrom(final Bundle bundle) throws IOException {
            for (final Layer<TRenderContext> layer : mLayers) {
                layer.restoreStateFrom(bundle);
            }
        }

        @Override
        @AnyThread
        public void feedback() {
            // Feedback, like abortManipulation, reaches every listener, not just the first that
            // would handle an event.
            for (final TouchListener listener : mListeners) {
                listener.feedback();
            }
        }
    }
}
