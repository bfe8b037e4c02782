/*
 * Shows one document page at a time with horizontal swipe paging, keeping at most three
 * DocumentPage objects alive: the page at the source's index and its two neighbours. movePageTo
 * builds that window, reuses any page already loaded for an adjacent index, releases the rest and
 * writes the new index back to Source. Touch events move scrollX; when the drag ends, onScrollEnd
 * may change page and shift scrollX by one client width so the picture does not jump, and draw
 * then eases scrollX back to zero. Pages load only after show(), and scrolling needs a positive
 * width from setClientSize first.
 */
package tv.dratenix.loilonote.submission

import android.content.Context
import android.graphics.Canvas
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.utils.Math2D

class DocumentPager(
        val context: Context,
        val palette: DocumentGridViewPalette,
        val source: Source
) {
    /**
     * Called whenever the pager or one of its loaded pages needs a redraw; each page forwards here
     * through onPageInvalidated.
     */
    var onInvalidated: (()->Unit)? = null

    private var clientWidth = 0
    private var clientHeight = 0
    private var isShowing = false

    private var hasFling = false
    private var isScrolling = false
    /**
     * Horizontal offset of the current page in pixels: positive reveals the previous page on the
     * left, negative the next page on the right, and clipScroll keeps it within plus or minus
     * clientWidth.
     */
    private var scrollX = 0.0f
    /**
     * Offset at the moment the drag began; onScroll adds the drag distance to it.
     */
    private var startScrollX = 0.0f
    private var velocityX = 0f
    private var velocityY = 0f

    /**
     * Settle animation state, started and advanced only inside draw once no drag is active.
     */
    private var inScrollAnimation = false
    private var animationBeginTime = 0L
    private var animationBeginScrollX = 0f

    /**
     * Immutable snapshot of the page window; every change builds a new instance rather than
     * editing slots.
     */
    internal class CurrentPages(
            val currentIndex: Int,
            val prevPage: DocumentPage?,
            val currentPage: DocumentPage?,
            val nextPage: DocumentPage?
    ) {
        fun contains(page: DocumentPage?): Boolean =
                page != null && (page == currentPage || page == nextPage || page == prevPage || false)
    }

    /**
     * A page index and count plus lazily loaded page images; the pager writes pageIndex after each
     * successful move and installs both refresh callbacks itself.
     */
    interface Source {
        var pageIndex: Int
        val pageCount: Int
        fun getPageAt(index: Int): LazyLoadingImageSource?
        var onRefreshAll: (() -> Unit)?
        var onRefreshPage: ((Int) -> Unit)?
    }

    /**
     * The constructor replaces any refresh callbacks already set on source; release() clears them
     * again.
     */
    init {
        // unload() empties currentPages first, so movePageTo reloads even when source.pageIndex is
        // unchanged instead of returning false for the same index.
        source.onRefreshAll = {
            unload()
            if (isShowing) {
                movePageTo(source.pageIndex)
                this.onInvalidated?.invoke()
            }
        }
        // Only a slot inside the current window that already holds a page is rebuilt; any other
        // index, or an empty slot, is ignored.
        source.onRefreshPage = refresh@ { index ->
            val currentPages = this.currentPages ?: return@refresh

            if (index == currentPages.currentIndex) {
                val currentPage = currentPages.currentPage ?: return@refresh

                // The old page's hook is cleared before release so it can no longer trigger
                // redraws through this pager.
                currentPage.onInvalidated = null
                currentPage.release()

                val source = source.getPageAt(index)
                val newPage = if (source != null) { DocumentPage(context, palette, source).also {
                    it.setClientSize(clientWidth, clientHeight)
                    it.onInvalidated = { onPageInvalidated() }
                } } else { null }

                // The other two slots carry over unchanged into the new snapshot.
                this.currentPages = CurrentPages(currentPages.currentIndex,
                        currentPages.prevPage, newPage, currentPages.nextPage)
                this.onInvalidated?.invoke()
            } else if (index == currentPages.currentIndex - 1) {
                val prevPage = currentPages.prevPage ?: return@refresh

                prevPage.onInvalidated = null
                prevPage.release()

                val source = source.getPageAt(index)
                val newPage = if (source != null) { DocumentPage(context, palette, source).also {
                    it.setClientSize(clientWidth, clientHeight)
                    it.onInvalidated = { onPageInvalidated() }
                } } else { null }

                this.currentPages = CurrentPages(currentPages.currentIndex,
                        newPage, currentPages.currentPage, currentPages.nextPage)
                this.onInvalidated?.invoke()
            } else if (index == currentPages.currentIndex + 1) {
                val nextPage = currentPages.nextPage ?: return@refresh

                nextPage.onInvalidated = null
                nextPage.release()

                val source = source.getPageAt(index)
                val newNextPage = if (source != null) { DocumentPage(context, palette, source).also {
                    it.setClientSize(clientWidth, clientHeight)
                    it.onInvalidated = { onPageInvalidated() }
                } } else { null }

                this.currentPages = CurrentPages(currentPages.currentIndex,
                        currentPages.prevPage, currentPages.currentPage, newNextPage)
                this.onInvalidated?.invoke()
            }
        }

        if (isShowing) {
            movePageTo(source.pageIndex)
        }
    }

    /* pages */

    private var currentPages: CurrentPages? = null

    /**
     * Neighbour pages count only while a finger is dragging, since only then can they be on screen
     * without a settle animation; no window means false.
     */
    val isAnimating: Boolean
        get() {
            val currentPages = this.currentPages ?: return false
            return when {
                currentPages.currentPage?.isAnimating == true ->true
                inScrollAnimation -> true
                isScrolling -> {
                    when {
                        currentPages.prevPage?.isAnimating == true -> true
                        currentPages.nextPage?.isAnimating == true -> true
                        else -> false
                    }
                }
                else -> false
            }
        }

    /**
     * Returns false for an index outside 0 until pageCount or equal to the one already shown,
     * leaving everything untouched; callers use true to know the window moved.
     */
    fun movePageTo(index: Int): Boolean {
        if (this.currentPages?.currentIndex == index) {
            return false
        }
        if (index < 0 || this.source.pageCount <= index) {
            return false
        }

        // generate new pages
        var newPrevPage: DocumentPage? = null
        var newCurrentPage: DocumentPage? = null
        var newNextPage: DocumentPage? = null

        // reuse instance as possible
        val currentPages = this.currentPages
        // The old window is cleared here and the new snapshot is set only after all reuse and
        // loading is done.
        this.currentPages = null

        // Example: moving from 5 to 6, the old page 4 matches neither 6 nor 7 and is released, old
        // 5 becomes the new previous page, old 6 becomes current, and only page 7 is loaded below.
        if (currentPages != null) {
            currentPages.prevPage?.let {
                when (currentPages.currentIndex - 1) {
                    index -> {
                        newCurrentPage = it
                    }
                    index + 1 -> {
                        newNextPage = it
                    }
                    else -> {
                        it.onInvalidated = null
                        it.release()
                    }
                }
            }

            currentPages.currentPage?.let {
                when (currentPages.currentIndex) {
                    index - 1 -> {
                        newPrevPage = it
                    }
                    index + 1 -> {
                        newNextPage = it
                    }
                    else -> {
                        it.onInvalidated = null
                        it.release()
                    }
                }
            }

            currentPages.nextPage?.let {
                when (currentPages.currentIndex + 1) {
                    index -> {
                        newCurrentPage = it
                    }
                    index - 1 -> {
                        newPrevPage = it
                    }
                    else -> {
                        it.onInvalidated = null
                        it.release()
                    }
                }
            }
        }

        // load new page as necessary
        if (newPrevPage == null && index > 0) {
            val source = source.getPageAt(index - 1)
            newPrevPage = if(source != null) { DocumentPage(context, palette, source).also {
                it.setClientSize(clientWidth, clientHeight)
                it.onInvalidated = { onPageInvalidated() }
            } } else { null }
        }
        // The current slot is always attempted, but a null image source leaves it empty and draw
        // then shows nothing for it.
        if (newCurrentPage == null) {
            val source = source.getPageAt(index)
            newCurrentPage = if (source != null) { DocumentPage(context, palette, source).also {
                it.setClientSize(clientWidth, clientHeight)
                it.onInvalidated = { onPageInvalidated() }
            } } else { null }
        }
        // No next page is loaded past the last index, and none before index 0 above.
        if (newNextPage == null && index < this.source.pageCount - 1) {
            val source = source.getPageAt(index + 1)
            newNextPage = if (source != null) { DocumentPage(context, palette, source).also {
                it.setClientSize(clientWidth, clientHeight)
                it.onInvalidated = { onPageInvalidated() }
            } } else { null }
        }

        // use new pages
        this.currentPages = CurrentPages(index, newPrevPage, newCurrentPage, newNextPage)
        // moveNextPage, movePrevPage and clipScroll read the index back from source, so it must
        // match the window.
        source.pageIndex = index

        return true
    }

    /**
     * Going past either end fails in movePageTo's range check and returns false.
     */
    fun moveNextPage(): Boolean = movePageTo(source.pageIndex + 1)

    fun movePrevPage(): Boolean = movePageTo(source.pageIndex - 1)

    /* frames */

    fun setClientSize(width: Int, height: Int) {
        this.clientWidth = width
        this.clientHeight = height

        // Re-clip because the allowed range of scrollX depends on the width.
        this.clipScroll()

        currentPages?.let {
            it.prevPage?.setClientSize(width, height)
            it.currentPage?.setClientSize(width, height)
            it.nextPage?.setClientSize(width, height)
        }
    }

    /* visibilities */

    fun show() {
        // Pages are created only here and on refresh, so a hidden pager holds no pages.
        if (isShowing) {
            return
        }

        isShowing = true
        movePageTo(source.pageIndex)
        onInvalidated?.invoke()
    }

    fun hide() {
        if (!isShowing) {
            return
        }

        isShowing = false
        unload()
    }

    /**
     * Unlike hide(), this also detaches from source; isShowing is left as it was.
     */
    fun release() {
        unload()

        source.onRefreshAll = null
        source.onRefreshPage = null
    }

    private fun unload() {
        // Resets all scroll and animation state so a later reload starts centred.
        cancelScroll()
        inScrollAnimation = false
        scrollX = 0f

        val currentPages = this.currentPages
        this.currentPages = null

        if (currentPages != null) {
            currentPages.prevPage?.let {
                it.onInvalidated = null
                it.release()
            }
            currentPages.currentPage?.let {
                it.onInvalidated = null
                it.release()
            }
            currentPages.nextPage?.let {
                it.onInvalidated = null
                it.release()
            }
        }
    }

    internal fun onPageInvalidated() {
        onInvalidated?.invoke()
    }

    /* drawings */

    fun draw(canvas: Canvas,
             clientLeft: Float, clientTop: Float, clientRight: Float, clientBottom: Float,
             currentTime: Long) {
        // The saved state is restored in finally, so the clip is undone even on the early return
        // below.
        val restoreCount = canvas.save()
        try {
            canvas.clipRect(clientLeft, clientTop, clientRight, clientBottom)

            val currentPages = this.currentPages ?: return

            if (!isScrolling) {
                if (inScrollAnimation) {
                    // After 200 ms scrollX is snapped to exactly 0, ending the settle; until then
                    // Math2D.quadraticEaseOut computes it from the elapsed time, the 200 ms span
                    // and the offset at the start.
                    var diffTime = currentTime - animationBeginTime
                    scrollX = Math2D.quadraticEaseOut(diffTime, 200L, animationBeginScrollX, 0F)
                    if (diffTime > 200L) {
                        scrollX = 0f
                        inScrollAnimation = false
                    }
                } else if (scrollX != 0f) {
                    // The first frame after a drag ends with a nonzero offset only records the
                    // start; the offset moves from the next frame on.
                    inScrollAnimation = true
                    animationBeginTime = currentTime
                    animationBeginScrollX = scrollX
                }
            }

            currentPages.currentPage?.let {
                // Pages are shown lazily, on the first frame that draws them.
                if (!it.isShowing) { it.show() }
                it.draw(canvas,
                        clientLeft + scrollX, clientTop,
                        clientRight + scrollX, clientBottom,
                        currentTime)
            }

            if (isScrolling || inScrollAnimation) {
                // This width comes from the draw rectangle, not from the stored clientWidth.
                val clientWidth = clientRight - clientLeft
                if (scrollX > 0f) {
                    currentPages.prevPage?.let {
                        if (!it.isShowing) { it.show() }
                        // Example: with width 1000 and scrollX 300 the previous page spans -700 to
                        // 300 on the x axis relative to clientLeft, touching the current page's
                        // left edge.
                        it.draw(canvas,
                                clientLeft + scrollX - clientWidth, clientTop,
                                clientRight + scrollX - clientWidth, clientBottom,
                                currentTime)
                    }
                }
                if (scrollX < 0f) {
                    currentPages.nextPage?.let {
                        if (!it.isShowing) { it.show() }
                        it.draw(canvas,
                                clientLeft + scrollX + clientWidth, clientTop,
                                clientRight + scrollX + clientWidth, clientBottom,
                                currentTime)
                    }
                }
            }
        } finally {
            canvas.restoreToCount(restoreCount)
        }
    }

    /* events */

    fun onScrollBegin(): Boolean {
        // Without a width set, drags are refused, and onScroll then ignores moves because
        // isScrolling stays false.
        if (clientWidth <= 0) {
            return false
        }

        hasFling = false
        // The drag continues from any offset still animating, and the settle animation stops
        // here.
        startScrollX = scrollX
        inScrollAnimation = false
        isScrolling = true

        return true
    }

    fun onScroll(moveX: Float) {
        if (!isScrolling) {
            return
        }

        // moveX is the total distance since the drag began, not a per-event delta.
        scrollX = startScrollX + moveX
        clipScroll()
    }

    /**
     * Only recorded here; onScrollEnd acts on it, and onScrollBegin clears hasFling so a fling
     * from an earlier drag is not reused.
     */
    fun onFling(velocityX: Float, velocityY: Float) {
        this.velocityX = velocityX
        this.velocityY = velocityY
        hasFling = true
    }

    fun onScrollEnd() {
        if (!isScrolling) {
            return
        }
        isScrolling = false

        // A fling counts only when mostly horizontal; a fast fling that cannot move past an end
        // still returns without the half-width check below.
        if (hasFling && Math.abs(velocityX) > Math.abs(velocityY)) {
            if (velocityX < -palette.cellFlipVelocityThreshold) {
                if (moveNextPage()) {
                    // Example: width 1000, scrollX -600; after moving to the next page scrollX
                    // becomes 400, so the new current page and its left neighbour sit where they
                    // were, and draw then eases 400 to 0.
                    scrollX += clientWidth.toFloat()
                }
                return
            }

            if (velocityX > palette.cellFlipVelocityThreshold) {
                if (movePrevPage()) {
                    scrollX -= clientWidth.toFloat()
                }
                return
            }
        }

        // Without a qualifying fling, the drag must pass half the width to change page; otherwise
        // scrollX stays and draw eases it back.
        val referenceWidth = clientWidth * 0.5f
        when {
            scrollX < -referenceWidth -> {
                if (moveNextPage()) {
                    scrollX += clientWidth.toFloat()
                }
            }
            scrollX > referenceWidth -> {
                if(movePrevPage()) {
                    scrollX -= clientWidth.toFloat()
                }
            }
        }
    }

    /**
     * Only stops the drag; any offset left is eased back by draw.
     */
    fun cancelScroll() {
        isScrolling = false
    }

    private fun clipScroll() {
        if (clientWidth <= 0) {
            return
        }

        // At the first or last page, a drag toward the missing neighbour is damped tenfold:
        // dragging 300 pixels left on the last page gives scrollX -30.
        if ((source.pageIndex >= source.pageCount - 1 && scrollX < 0) ||
                (source.pageIndex <= 0 && scrollX > 0)) {
            scrollX *= 0.1f
        }
        // Example: width 1000 and a raw offset of 1400 becomes 1000, so at most one full neighbour
        // page is revealed.
        scrollX = Math2D.clamp(scrollX, -(clientWidth.toFloat()), clientWidth.toFloat())
    }
}
