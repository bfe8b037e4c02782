/*
 * Forwards scrolling to onLoadMore. The callback runs on every onScrolled call and whenever
 * dragging starts, with no position check, so it must decide for itself whether to load.
 */
package tv.dratenix.loilonote.submission

import android.support.v7.widget.RecyclerView

class SubmissionListScrollListener : RecyclerView.OnScrollListener() {
    /**
     * While this is null, scroll events are ignored.
     */
    var onLoadMore: (() -> Unit)? = null


    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        onLoadMore?.invoke()
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        when (newState) {
            RecyclerView.SCROLL_STATE_DRAGGING -> {
                onLoadMore?.invoke()
            }
        }
    }
}
