/*
 * Keeps a window of up to three DocumentPage objects (previous, current and next) around the
 * Source's pageIndex, and draws the current one with a horizontal slide when the index moves by
 * one. The Source pushes changes through two callbacks that init installs: onChangePage re-centres
 * the window through loadCurrentPage, and onRefreshPage rebuilds a single slot in place.
 * loadCurrentPage moves pages whose index still falls inside the new window and releases the rest.
 * draw notices that the window's index differs from displayIndex and runs a 200 ms scroll, drawing
 * a neighbour beside the current page. Page invalidations are forwarded to onInvalidated, and
 * release tears everything down and clears the Source callbacks.
 */
package tv.dratenix.loilonote.screen_sharing

import android.content.Context
import android.graphics.Canvas
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.loilonote.submission.DocumentGridViewPalette
import tv.dratenix.loilonote.submission.DocumentPage
import tv.dratenix.utils.Math2D

/**
 * init assigns the Source's two callback properties, so a second pager built on the same Source
 * replaces them and this pager stops hearing about changes.
 */
class ComparisonDocumentPager(
        val context: Context,
        val palette: DocumentGridViewPalette,
        val source: Source) {
    // region property
    interface Source {
        /**
         * The pager reads pageIndex each time it reloads, so the implementation must update it
         * before invoking this callback.
         */
        var onChangePage: (() -> Unit)?
        var onRefreshPage: ((Int) -> Unit)?
        val pageIndex: Int
        /**
         * Upper bound for pageIndex, checked before fetching the next page so no page is requested
         * past the end.
         */
        val maxPageIndex: Int
        /**
         * A null result leaves that slot empty; the window is still built around the missing page.
         */
        fun getPageAt(index: Int): LazyLoadingImageSource?
    }

    /**
     * An immutable snapshot that is replaced as a whole on every change, so draw and the callbacks
     * always see three slots that belong to the same currentIndex.
     */
    internal class CurrentPages(val currentIndex: Int, val prevPage: DocumentPage?,
            val currentPage: DocumentPage?, val nextPage: DocumentPage?) {
        /**
         * Compares by equality against all three slots; a null search never matches, even when
         * slots are empty.
         */
        fun contains(searchPage: DocumentPage?): Boolean {
            return searchPage != null && (searchPage == this.currentPage ||
                    searchPage == this.nextPage || searchPage == this.prevPage)
        }
    }

    /**
     * Null before the first successful load, while loadCurrentPage rebuilds, and after release.
     */
    private var currentPages: CurrentPages? = null
    var onInvalidated: (() -> Unit)? = null

    /**
     * True while the current page runs its own animation or a slide is in progress; with no window
     * it reports false.
     */
    val isAnimating: Boolean
        get() = this.currentPages?.let { currentPages ->
            currentPages.currentPage?.isAnimating == true ||
                    this.inScrollAnimation
        } ?: false

    /**
     * Reports true when there is no current page, so an empty pager never holds up callers that
     * wait for readiness.
     */
    val isReadied: Boolean
        get() = this.currentPages?.currentPage?.isReadied ?: true

    private var clientWidth: Int = 0

    private var clientHeight: Int = 0
    // endregion

    // region variable
    private var displayIndex: Int

    /**
     * Horizontal pixel offset of the current page. A positive value pushes it right, which
     * uncovers the previous page on the left.
     */
    private var scrollX: Float = 0f

    /**
     * The slide state is set in draw and read back on later draw calls, because each frame
     * computes scrollX from the start time and the start offset.
     */
    private var inScrollAnimation: Boolean = false
    private var animationBeginTime: Long = 0
    private var animationBeginScrollX: Float = 0f
    // endregion

    // constructor
    init {
        // Invalidates only when loadCurrentPage reports a rebuild, so a notification that leaves
        // the index unchanged causes no redraw.
        source.onChangePage = {
            val hasChanged = loadCurrentPage()
            if (hasChanged) {
                onInvalidated?.invoke()
            }
        }
        // Rebuilds one slot when the content at an index changes but the index does not. Only an
        // index inside the window whose slot is non-null is handled; anything else is ignored.
        source.onRefreshPage = fun(index) {
            this.currentPages?.let { currentPages ->
                // 現在ページ
                if (index == currentPages.currentIndex &&
                        currentPages.currentPage != null) {
                    val currentPage = currentPages.currentPage!!
                    // Detached before release, so the old page cannot trigger a redraw of this
                    // pager afterwards.
                    currentPage.onInvalidated = null
                    currentPage.release()

                    // The source is fetched again; if it is now null the slot becomes empty and
                    // draw skips it.
                    val nextSource = this.source.getPageAt(index)
                    val nextPage = if (nextSource != null) {
                        DocumentPage(this.context, this.palette,
                                source = nextSource).also {
                            it.setClientSize(this.clientWidth, this.clientHeight)
                            it.onInvalidated = { onPageInvalidated() }
                        }
                    } else null

                    // A new snapshot keeps the other two slots and the same currentIndex, so draw
                    // starts no slide.
                    this.currentPages = CurrentPages(
                            currentIndex = currentPages.currentIndex,
                            prevPage = currentPages.prevPage,
                            currentPage = nextPage,
                            nextPage = currentPages.nextPage)

                    onInvalidated?.invoke()
                }
                // 前ページ
                else if (index == currentPages.currentIndex - 1 &&
                        currentPages.prevPage != null) {
                    // Same steps as the current-page case, applied to the slot at currentIndex -
                    // 1.
                    val prevPage = currentPages.prevPage!!
                    prevPage.onInvalidated = null
                    prevPage.release()

                    val nextSource = this.source.getPageAt(index)
                    val nextPage = if (nextSource != null) {
                        DocumentPage(this.context, this.palette,
                                source = nextSource).also {
                            it.setClientSize(this.clientWidth, this.clientHeight)
                            it.onInvalidated = { onPageInvalidated() }
                        }
                    } else null

                    this.currentPages = CurrentPages(
                            currentIndex = currentPages.currentIndex,
                            prevPage = nextPage,
                            currentPage = currentPages.currentPage,
                            nextPage = currentPages.nextPage)

                    onInvalidated?.invoke()
                }
                // 次ページ
                else if (index == currentPages.currentIndex + 1 &&
                        currentPages.nextPage != null) {
                    // Same steps again for the slot at currentIndex + 1.
                    val nextPage = currentPages.nextPage!!
                    nextPage.onInvalidated = null
                    nextPage.release()

                    val nextSource = this.source.getPageAt(index)
                    val page = if (nextSource != null) {
                        DocumentPage(this.context, this.palette,
                                source = nextSource).also {
                            it.setClientSize(this.clientWidth, this.clientHeight)
                            it.onInvalidated = { onPageInvalidated() }
                        }
                    } else null

                    this.currentPages = CurrentPages(
                            currentIndex = currentPages.currentIndex,
                            prevPage = currentPages.prevPage,
                            currentPage = currentPages.currentPage,
                            nextPage = page)

                    onInvalidated?.invoke()
                }
            }
        }

        // Set before the first load so that the first draw sees no index change and shows the page
        // without sliding in.
        displayIndex = this.source.pageIndex

        // The first load's result is ignored because nothing can be listening to onInvalidated
        // yet.
        loadCurrentPage()
    }

    // region public method
    fun setClientSize(width: Int, height: Int) {
        // Stored so that pages created later by loadCurrentPage or onRefreshPage get the same
        // size.
        this.clientWidth = width
        this.clientHeight = height
        // Re-clamps any scroll offset to the new width.
        this.clipScroll()

        this.currentPages?.let { currentPages ->
            currentPages.prevPage?.setClientSize(width, height)
            currentPages.currentPage?.setClientSize(width, height)
            currentPages.nextPage?.setClientSize(width, height)
        }
    }

    /**
     * 現在ページを読み込みなおす
     */
    fun loadCurrentPage(): Boolean {
        // 既に読み込み済み
        val currentPages = this.currentPages
        // Returns false when the index has not changed, which keeps the existing pages and any
        // progress they have made.
        if (currentPages != null && currentPages.currentIndex == this.source.pageIndex) {
            return false
        }
        // 未対応ページ
        if (this.source.pageIndex < 0) {
            return false
        }

        // Cleared first, so getters such as isReadied see no window while the slots are being
        // reassigned.
        this.currentPages = null

        var prevPage: DocumentPage? = null
        var currentPage: DocumentPage? = null
        var nextPage: DocumentPage? = null

        // 既存ページを引き継ぐ
        if (currentPages != null) {
            // prev
            if (currentPages.prevPage != null) {
                val expectIndex = currentPages.currentIndex - 1
                // current ← prev
                if (expectIndex == this.source.pageIndex) {
                    currentPage = currentPages.prevPage
                }
                // next ← prev
                else if (expectIndex == this.source.pageIndex + 1) {
                    nextPage = currentPages.prevPage
                }
                // 不要　← prev
                else {
                    currentPages.prevPage!!.onInvalidated = null
                    currentPages.prevPage!!.release()
                }
            }
            // current
            if (currentPages.currentPage != null) {
                val expectIndex = currentPages.currentIndex
                // prev ← current
                if (expectIndex == this.source.pageIndex - 1) {
                    prevPage = currentPages.currentPage
                }
                // next ← current
                else if (expectIndex == this.source.pageIndex + 1) {
                    nextPage = currentPages.currentPage
                }
                // 不要　← current
                else {
                    currentPages.currentPage!!.onInvalidated = null
                    currentPages.currentPage!!.release()
                }
            }
            // next
            if (currentPages.nextPage != null) {
                val expectIndex = currentPages.currentIndex + 1
                // current ← next
                if (expectIndex == this.source.pageIndex) {
                    currentPage = currentPages.nextPage
                }
                // prev ← next
                else if (expectIndex == this.source.pageIndex - 1) {
                    prevPage = currentPages.nextPage
                }
                // 不要 ← next
                else {
                    currentPages.nextPage!!.onInvalidated = null
                    currentPages.nextPage!!.release()
                }
            }
        }

        // prevPageを作成
        if (prevPage == null && this.source.pageIndex > 0) {
            val source = this.source.getPageAt(this.source.pageIndex - 1)
            if (source != null) {
                prevPage = DocumentPage(context, palette, source)
                prevPage.setClientSize(clientWidth, clientHeight)
                prevPage.onInvalidated = { this.onPageInvalidated() }
            }
        }

        // currentPageを作成
        if (currentPage == null) {
            val source = this.source.getPageAt(this.source.pageIndex)
            if (source != null) {
                currentPage = DocumentPage(context, palette, source)
                currentPage.setClientSize(clientWidth, clientHeight)
                currentPage.onInvalidated = { this.onPageInvalidated() }
            }
        }

        // nextPageを作成
        if (nextPage == null && this.source.pageIndex < this.source.maxPageIndex) {
            val source = this.source.getPageAt(this.source.pageIndex + 1)
            if (source != null) {
                nextPage = DocumentPage(context, palette, source)
                nextPage.setClientSize(clientWidth, clientHeight)
                nextPage.onInvalidated = { this.onPageInvalidated() }
            }
        }

        // Returns true even if every slot ended up null, for example when the source returns null
        // for each index.
        this.currentPages = CurrentPages(currentIndex = this.source.pageIndex,
                prevPage = prevPage, currentPage = currentPage, nextPage = nextPage)

        return true
    }
    // endregion

    // region internal method
    private fun clipScroll() {
        // While no width is known the offset is left alone; clamping to the range 0..0 would wipe
        // out the offset.
        if (this.clientWidth <= 0) {
            return
        }
        // Keeps the offset within one page width either way, since draw only fills the area of a
        // single neighbour.
        this.scrollX = Math2D.clamp(this.scrollX,
                -this.clientWidth.toFloat(),
                this.clientWidth.toFloat())
    }
    // endregion

    // region callback
    private fun onPageInvalidated() {
        onInvalidated?.invoke()
    }
    // endregion

    // region update & draw
    fun draw(canvas: Canvas, clientLeft: Float, clientTop: Float,
             clientRight: Float, clientBottom: Float, currentTime: Long) {
        // Saved before clipping, and restored in finally, so the early return at 299 also restores
        // the canvas state.
        val save = canvas.save()
        try {
            canvas.clipRect(clientLeft, clientTop, clientRight, clientBottom)
            // Uses the width of the draw rectangle, not the stored clientWidth, so slide distances
            // match the area being drawn.
            val clientWidth = clientRight - clientLeft

            val currentPages = this.currentPages ?: return

            // start slide animation
            if (this.displayIndex != currentPages.currentIndex) {
                val slideIndexCount = currentPages.currentIndex - this.displayIndex
                this.displayIndex = currentPages.currentIndex
                if (Math.abs(slideIndexCount) > 1) {
                    this.inScrollAnimation = false
                    this.scrollX = 0f
                } else {
                    this.inScrollAnimation = true
                    this.animationBeginTime = currentTime
                    this.scrollX = slideIndexCount * clientWidth
                    this.animationBeginScrollX = this.scrollX
                }
            }

            if (this.inScrollAnimation) {
                // Each frame recomputes scrollX from the elapsed time, the 200 ms duration and the
                // start offset, heading towards 0. Once more than 200 ms have passed the slide
                // ends and the offset snaps to exactly 0.
                val passTime = (currentTime - this.animationBeginTime)
                this.scrollX = Math2D.quadraticEaseOut(passTime, 200L,
                        this.animationBeginScrollX, 0f)

                if (passTime > 200L) {
                    this.inScrollAnimation = false
                    this.scrollX = 0f
                }
            }

            // currentPage
            val currentPage = currentPages.currentPage
            if (currentPage != null) {
                // Pages are shown only when first drawn, so a neighbour that is never scrolled
                // into view is never shown.
                if (!currentPage.isShowing) {
                    currentPage.show()
                }
                currentPage.draw(canvas,
                        clientLeft = clientLeft + this.scrollX,
                        clientTop = clientTop,
                        clientRight = clientRight + this.scrollX,
                        clientBottom = clientBottom,
                        currentTime = currentTime)
            }

            // Neighbours are drawn only during a slide, one full width beside the current page, on
            // the side that the offset uncovers.
            if (this.inScrollAnimation) {
                // prevPage
                if (this.scrollX > 0f) {
                    val prevPage = currentPages.prevPage
                    if (prevPage != null) {
                        if (!prevPage.isShowing) {
                            prevPage.show()
                        }

                        prevPage.draw(canvas,
                                clientLeft = clientLeft + this.scrollX - clientWidth,
                                clientTop = clientTop,
                                clientRight = clientRight + this.scrollX - clientWidth,
                                clientBottom = clientBottom,
                                currentTime = currentTime)
                    }
                }

                // nextPage
                if (this.scrollX < 0f) {
                    val nextPage = currentPages.nextPage
                    if (nextPage != null) {
                        if (!nextPage.isShowing) {
                            nextPage.show()
                        }

                        nextPage.draw(canvas,
                                clientLeft = clientLeft + this.scrollX + clientWidth,
                                clientTop = clientTop,
                                clientRight = clientRight + this.scrollX + clientWidth,
                                clientBottom = clientBottom,
                                currentTime = currentTime)
                    }
                }
            }
        } finally {
            canvas.restoreToCount(save)
        }
    }

    /**
     * Every page is detached from its invalidation callback before it is released. The Source
     * callbacks are cleared last, so later page changes no longer reach this pager.
     */
    fun release() {
        this.scrollX = 0f

        this.inScrollAnimation = false

        val currentPages = this.currentPages
        this.currentPages = null
        if (currentPages != null) {
            if (currentPages.prevPage != null) {
                currentPages.prevPage.onInvalidated = null
                currentPages.prevPage.release()
            }
            if (currentPages.currentPage != null) {
                currentPages.currentPage.onInvalidated = null
                currentPages.currentPage.release()
            }
            if (currentPages.nextPage != null) {
                currentPages.nextPage.onInvalidated = null
                currentPages.nextPage.release()
            }
        }

        this.source.onChangePage = null
        this.source.onRefreshPage = null
    }
    // endregion
}
