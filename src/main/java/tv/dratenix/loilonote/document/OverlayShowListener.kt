/*
 * Listener for the overlay show animation, whose one effect is on onAnimationStart: the overlay
 * host turns VISIBLE as the animation begins, so its frames can be seen.
 */
package tv.dratenix.loilonote.document

import android.animation.Animator
import android.view.View

class OverlayShowListener(val parent: SystemBarsStateOverlayAction) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
        // Setting visibility at start, not end, keeps the host from appearing only after the
        // animation has run.
        parent.fragment.overlayHost?.visibility = View.VISIBLE
    }
}
