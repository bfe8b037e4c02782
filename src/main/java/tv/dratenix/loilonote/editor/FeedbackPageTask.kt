/*
 * Wraps FlipTextureView.feedbackCurrentPage in a no-argument function so it can be passed wherever
 * a () -> Unit task is expected.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.loilonote.ui.FlipTextureView

internal class FeedbackPageTask(private val view : FlipTextureView) : () -> Unit {

    /**
     * 表示中ページを反映させるためのタスク.
     */
    override fun invoke() {
        view.feedbackCurrentPage()
    }
}
