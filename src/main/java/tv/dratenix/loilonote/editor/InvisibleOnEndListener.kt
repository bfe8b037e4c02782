/*
 * Hides the given view when an animation ends; the start, repeat and cancel callbacks do nothing.
 */
package tv.dratenix.loilonote.editor

import android.animation.Animator
import android.view.View

class InvisibleOnEndListener(private val layout : View) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
        // A cancelled animation also lands here, since Android calls onAnimationEnd after
        // onAnimationCancel.
        layout.visibility = View.INVISIBLE
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }
}
