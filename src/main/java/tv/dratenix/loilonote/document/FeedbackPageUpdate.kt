/*
 * Callable action that makes the given FlipTextureView run feedbackCurrentPage.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.loilonote.ui.FlipTextureView

class FeedbackPageUpdate(val view: FlipTextureView) : () -> Unit {
    override fun invoke() {
        view.feedbackCurrentPage()
    }
}
