package tv.dratenix.rendering.views;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import tv.dratenix.rendering.layers.LazyLoadingImageLayer;
import tv.dratenix.rendering.layers.LazyLoadingUILayer;
import tv.dratenix.rendering.layers.RenderContext;
import tv.dratenix.utils.CenterAndScale;

/**
 * A page the flip pager can draw, combining lazily loaded UI and image layers with zoom exchange
 * and content size.
 */
public interface FlipPageSource<TRenderContext extends RenderContext>
        extends LazyLoadingUILayer.Source<TRenderContext>, LazyLoadingImageLayer.Source
{
    /**
     * Callback for a zoom requested on the source, read back through getRequestedZoom.
     */
    interface ZoomRequestObserver
    {
        void onZoomRequested();
    }

    /** Notifies zoom. */
    void notifyZoom(@NonNull CenterAndScale centerAndScale);

    /** Get requested zoom. */
    @Nullable CenterAndScale getRequestedZoom();

    /** Get whether the instance is zoom subscribed or not. */
    boolean isZoomSubscribed();

    /**
     * Register {@link ZoomRequestObserver}.
     * @param observer Observer to register.
     */
    void registerZoomRequestObserver(@NonNull ZoomRequestObserver observer);

    /**
     * Unregister {@link ZoomRequestObserver}.
     * @param observer Observer to unregister.
     */
    void unregisterZoomRequestObserver(@NonNull ZoomRequestObserver observer);

    /**
     * Get content width.
     * @return Content width.
     */
    float getContentWidth();

    /**
     * Get content height.
     * @return Content height.
     */
    float getContentHeight();
}
