/*
 * Fades the fragment's overlay host out when the system bars become hidden and back in for any
 * other state, as a no-argument callable that a listener of either kind is attached to.
 */
package tv.dratenix.loilonote.document

import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.View
import tv.dratenix.loilonote.model.SystemBarsState
import tv.dratenix.loilonote.model.SystemBarsStateEvent

class SystemBarsStateOverlayAction(val fragment: SubmissionDocumentFrameFragment, private val event: SystemBarsStateEvent) : () -> Unit {
    override fun invoke() {
        // Does nothing unless the fragment is currently added, so an action that runs late never
        // animates a detached fragment.
        if (!fragment.isAdded) return

        when(event.state) {
            SystemBarsState.HIDDEN -> fragment.overlayHost?.animate()?.alpha(0f)?.setInterpolator(FastOutSlowInInterpolator())?.setListener(OverlayHideListener(this))
            else -> fragment.overlayHost?.animate()?.alpha(1f)?.setInterpolator(FastOutSlowInInterpolator())?.setListener(OverlayShowListener(this))
        }
    }
}
