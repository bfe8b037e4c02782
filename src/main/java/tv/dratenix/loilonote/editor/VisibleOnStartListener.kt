/*
 * Makes the given view visible as soon as an animation starts; the other callbacks do nothing.
 */
package tv.dratenix.loilonote.editor

import android.animation.Animator
import android.view.View

class VisibleOnStartListener(private val layout : View) : Animator.AnimatorListener {

    override fun onAnimationEnd(animation: Animator?) {
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
        // Called once per run, not again on each repeat.
        layout.visibility = View.VISIBLE
    }

    override fun onAnimationRepeat(animation: Animator?) {
    }
}
