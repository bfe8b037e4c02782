/*
 * Updates the title and views around a forward flip animation. Every callback runs on the UI
 * thread and acts only while the fragment is resumed. On start it shows a title, on end it
 * refreshes the captured image, and on cancel it resets the flip view.
 */
package tv.dratenix.loilonote.document

import android.animation.Animator
import tv.dratenix.loilonote.R
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

class NextAnimationListener(private val fragment: SubmissionDocumentFrameFragment)
    : Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
        runOnUi {
            if (fragment.isResumed) {
                fragment.invalidateCapturedImageView()
            }
        }
    }

    override fun onAnimationCancel(animation: Animator?) {
        runOnUi {
            if (fragment.isResumed) {
                LoiLog.i("Flip animation canceled")
                fragment.invalidateFlipView()
            }
        }
    }

    override fun onAnimationStart(animation: Animator?) {
        runOnUi {
            val context = fragment.context
            if (!fragment.isResumed || context == null) return@runOnUi

            val expressionModel = fragment.currentViewModel
            val expression = expressionModel?.source

            // With no source, or a source that hides its name, a generic localized title is shown
            // in place of the author.
            if (expression == null || expression.suppressName) {
                val someone = context.getString(R.string.next_someone)
                fragment.showSubmissionDocumentTitle(someone)
            } else {
                // A missing author or name falls back to an empty title.
                val authorName = fragment.currentViewModel?.source?.author?.name ?: ""
                fragment.showSubmissionDocumentTitle(authorName)
            }
        }
    }
}
