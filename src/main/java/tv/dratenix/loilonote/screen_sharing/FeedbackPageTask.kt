/*
 * Wraps a FlipTextureView in a no-argument function, so invoking it calls feedbackCurrentPage on
 * that view.
 */
package tv.dratenix.loilonote.screen_sharing

import kotlin.Unit
import kotlin.jvm.functions.Function0
import tv.dratenix.loilonote.ui.FlipTextureView

internal class FeedbackPageTask(
        private val view: FlipTextureView)
    : Function0<Unit> {

    override fun invoke() {
        view.feedbackCurrentPage()
    }
}
