/*
 * Ties one clip position to an optional shared ClipsZoomAdapter and forwards every call with that
 * position. Without an adapter, each call does nothing, requestedZoom is null and isSubscribed is
 * false.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.utils.CenterAndScale

class ClipZoomAdapter(val position: Int, val clipsZoomAdapter: ClipsZoomAdapter? = null) {
    /**
     * This is null both when there is no adapter and when the adapter has no zoom for this
     * position.
     */
    val requestedZoom get() = clipsZoomAdapter?.getRequestedZoom(position)

    fun registerZoomRequestObserver(observer: FlipPageSource.ZoomRequestObserver) {
        clipsZoomAdapter?.registerZoomRequestObserver(position, observer)
    }

    fun unregisterZoomRequestObserver(observer: FlipPageSource.ZoomRequestObserver) {
        clipsZoomAdapter?.unregisterZoomRequestObserver(position, observer)
    }

    val isSubscribed get() = clipsZoomAdapter?.isSubscribed() ?: false

    fun notifyZoom(zoom: CenterAndScale) {
        clipsZoomAdapter?.notifyZoom(position, zoom)
    }
}
