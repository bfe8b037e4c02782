/*
 * Listener for the overlay hide animation, whose one effect is on onAnimationEnd: the overlay host
 * stays visible while animating and turns INVISIBLE afterwards.
 */
package tv.dratenix.loilonote.document

import android.animation.Animator
import android.view.View

class OverlayHideListener(val parent: SystemBarsStateOverlayAction) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
        // Android calls onAnimationEnd after a cancel too, so a canceled hide still hides the
        // host.
        parent.fragment.overlayHost?.visibility = View.INVISIBLE
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }
}
