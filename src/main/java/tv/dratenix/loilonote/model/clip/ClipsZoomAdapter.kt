/*
 * A zoom channel shared by many clips and keyed by position, which ClipZoomAdapter forwards to
 * with its own position. Only requestZoom takes no position.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.utils.CenterAndScale

interface ClipsZoomAdapter {
    fun getRequestedZoom(position: Int): CenterAndScale?

    fun isSubscribed(): Boolean

    fun registerZoomRequestObserver(position: Int, observer: FlipPageSource.ZoomRequestObserver)

    fun unregisterZoomRequestObserver(position: Int, observer: FlipPageSource.ZoomRequestObserver)

    fun requestZoom()

    fun notifyZoom(position: Int, zoom: CenterAndScale)
}
