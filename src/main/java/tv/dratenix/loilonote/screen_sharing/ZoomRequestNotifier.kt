/*
 * A stateless Action1 singleton that calls onZoomRequested on each ZoomRequestObserver it is run
 * with.
 */
package tv.dratenix.loilonote.screen_sharing

import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.support.Action1

internal object ZoomRequestNotifier : Action1<FlipPageSource.ZoomRequestObserver> {

    override fun run(observer: FlipPageSource.ZoomRequestObserver) {
        observer.onZoomRequested()
    }
}
