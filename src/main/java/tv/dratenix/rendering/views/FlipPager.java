/*
 * Keeps a three-page window (current, next and previous) built from a page source adapter, plus
 * one standby page each for the top of the previous and the next document. Moving to an index
 * rebuilds the window and reuses old pages whose source id matches a target id, recycling the
 * rest. Flipping to a neighbouring document promotes that standby page to sole current page at
 * index 0. Every public or package entry point takes the read or write lock and delegates to an
 * unsafe method that assumes the lock is held. Each new window or standby page is stamped with a
 * generation from its own counter.
 */
package tv.dratenix.rendering.views;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.rendering.layers.LazyLoadingImageLayer;
import tv.dratenix.rendering.layers.RenderContext;

public class FlipPager<TRenderContext extends RenderContext> {
    /**
     * Fired whenever the page that is current at that moment reports a transform change, and once
     * straight away when a non-null listener is registered.
     */
    public interface OnCurrentPageTransformChangedListener {
        void onFlipPagerCurrentPageTransformChanged();
    }

    /**
     * Marks "no generation": incrementGeneration never returns it, and both EMPTY_PAGES and
     * EMPTY_PAGE carry it, which is how their isEmpty checks work.
     */
    public static long INVALID_GENERATION = -1;

    /**
     * Context, settings and both factories are handed unchanged to every FlipPage this pager
     * constructs, whether for the window or for a standby document page.
     */
    private final Context mContext;
    private final FlipPage.MessageLayerFactory<TRenderContext> mMessageLayerFactory;
    private final LazyLoadingImageLayer.ImageLayerFactory<TRenderContext> mImageLayerFactory;

    /*
     * Lock: MUST obtain/release this lock on READ/WRITE !!!
     */
    private final ReadWriteLock mLock;

    /*
     * Generation: A serial number for identifying page states.
     */
    private final AtomicLong mCurrentPagesGeneration;
    /**
     * Standby pages for the previous and next document each have their own counter. Refreshing one
     * does not advance the current-pages generation or the other document's generation.
     */
    private final AtomicLong mPrevDocGeneration;
    private final AtomicLong mNextDocGeneration;

    /*
     * States for the current visible pages.
     */
    private final AtomicReference<CurrentPages<TRenderContext>> mCurrentPages;

    /*
     * Source adapter.
     */
    private final AtomicReference<FlipPageSourceAdapter<FlipPageSource<TRenderContext>>> mPageSourceAdapter;

    /**
     * Listens the transform change of current page.
     */
    private final AtomicReference<OnCurrentPageTransformChangedListener> mOnCurrentPageTransformChangedListener;

    /*
     * States of the previous document top page.
     */
    private final AtomicReference<NearbyDocumentPage<TRenderContext>> mPrevDocTopPage;

    /*
     * States of the next document top page.
     */
    private final AtomicReference<NearbyDocumentPage<TRenderContext>> mNextDocTopPage;

    /*
     * Flip settings.
     */
    private FlipSettings mSettings;

    /*
     * Generation Functions
     */
    private long incrementGeneration(final AtomicLong gen)
    {
        // The counter starts at 0, so the first value handed out is 1.
        final long value = gen.incrementAndGet();
        // Skips the reserved value on wrap-around. For example, if the counter holds -2, the first
        // increment yields -1, which equals INVALID_GENERATION, so a second increment returns 0
        // instead.
        return value == INVALID_GENERATION ? gen.incrementAndGet() : value;
    }

    /**
     * Constructor.
     */
    public FlipPager(
            Context context,
            FlipSettings settings,
            LazyLoadingImageLayer.ImageLayerFactory<TRenderContext> imageLayerFactory,
            FlipPage.MessageLayerFactory<TRenderContext> messageLayerFactory) {
        mContext = context;
        // Held by reference and passed into each new FlipPage. In this class it is assigned only
        // here.
        mSettings = settings;
        mImageLayerFactory = imageLayerFactory;
        mMessageLayerFactory = messageLayerFactory;

        // A single read/write lock guards all the AtomicReference fields below as one unit.
        // Readers may overlap, but any rebuild of the window or a standby page runs alone under
        // the write lock.
        mLock = new ReentrantReadWriteLock();

        mCurrentPagesGeneration = new AtomicLong();
        mPrevDocGeneration = new AtomicLong();
        mNextDocGeneration = new AtomicLong();

        // Every reference starts as null: no window, no adapter, no listener and no standby pages
        // until the matching setter runs.
        mCurrentPages = new AtomicReference<CurrentPages<TRenderContext>>();
        mPageSourceAdapter = new AtomicReference<FlipPageSourceAdapter<FlipPageSource<TRenderContext>>>();
        mOnCurrentPageTransformChangedListener = new AtomicReference<OnCurrentPageTransformChangedListener>();
        mPrevDocTopPage = new AtomicReference<NearbyDocumentPage<TRenderContext>>();
        mNextDocTopPage = new AtomicReference<NearbyDocumentPage<TRenderContext>>();
    }

    //region Recycling
    /**
     * Discard all current pages.
     */
    public void recycle() {
        // Index -1 takes the teardown branch of unsafeSetCurrentIndex under the write lock. The
        // adapter and both standby document pages are left in place.
        setCurrentIndex(-1);
    }
    //endregion Recycling

    public void setOnCurrentPageTransformChangedListener(OnCurrentPageTransformChangedListener listener) {
        // Stored without taking the lock. Page listeners read this reference each time they fire,
        // so replacing it redirects callbacks without rewiring any page.
        mOnCurrentPageTransformChangedListener.set(listener);

        if (listener != null) {
            // Called once right away, even when no page is current, so the new listener gets a
            // first notification without waiting for a transform change.
            listener.onFlipPagerCurrentPageTransformChanged();
        }
    }

    /**
     * Set the adapter of the page source.
     * Also this method will discard all current pages.
     * @param adapter Source adapter to use on showing/flipping a page.
     */
    public void setPageSourceAdapter(final FlipPageSourceAdapter<FlipPageSource<TRenderContext>> adapter) {
        // Swapping the adapter and tearing down the window under one write lock means no reader
        // can see the new adapter paired with pages built from the old one.
        mLock.writeLock().lock();
        try {
            mPageSourceAdapter.set(adapter);
            // The window is discarded even if the same adapter is passed again. Standby document
            // pages are not cleared here.
            unsafeSetCurrentIndex(-1);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * @return the total number of pages
     */
    private int unsafeGetPageCount() {
        // Caller must hold the lock. With no adapter the count is 0.
        FlipPageSourceAdapter<FlipPageSource<TRenderContext>> adapter = mPageSourceAdapter.get();
        if (adapter == null) {
            return 0;
        } else {
            return adapter.getPageCount();
        }
    }

    /**
     * Get page index by the given page identifier.
     * @param pageId Page identifier to be retrieved.
     * @return Index of the page. Or -1 if no adapter is set.
     */
    public int getPageIndexById(final String pageId) {
        mLock.readLock().lock();
        try {
            final FlipPageSourceAdapter<FlipPageSource<TRenderContext>> adapter = mPageSourceAdapter.get();

            // Returns -1 only when there is no adapter. Otherwise it returns whatever the adapter
            // reports, including the adapter's own value for an unknown id.
            if (adapter == null) {
                return -1;
            } else {
                return adapter.getPageIndexBy(pageId);
            }
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Get identifier of the current page.
     * @return Identifier of the current page.
     */
    public String getCurrentPageId() {
        mLock.readLock().lock();
        try {
            // Get current pages.
            final CurrentPages<TRenderContext> pages = mCurrentPages.get();
            // Null means the window was torn down or never built.
            if (pages == null) {
                return null;
            }

            // Get index.
            final int index = pages.getCurrentIndex();

            // Get adapter.
            final FlipPageSourceAdapter<FlipPageSource<TRenderContext>> adapter = mPageSourceAdapter.get();
            if (adapter == null) {
                return null;
            }

            // The index comes from the window snapshot and is passed to the adapter as is. It is
            // not re-checked against the adapter's current page count.
            return adapter.getPageIdAt(index);
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * @return the total number of pages
     */
    public int getPageCount() {
        mLock.readLock().lock();
        try {
            return unsafeGetPageCount();
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Gets the current page index.
     * @return the current page index. The first page is index:0
     */
    public int getCurrentIndex() {
        mLock.readLock().lock();
        try {
            final CurrentPages<TRenderContext> pages = mCurrentPages.get();
            if (pages == null) {
                // No window yet: EMPTY_PAGES reports index -1.
                return EMPTY_PAGES.getCurrentIndex();
            }
            return pages.getCurrentIndex();
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Set current page index.
     * @param value the current page index. The first page is index:0
     */
    public void setCurrentIndex(final int value) {
        mLock.writeLock().lock();
        try {
            // All index changes, including recycle(), funnel through here so the window rebuild
            // always runs under the write lock.
            unsafeSetCurrentIndex(value);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Caller must hold the write lock. There are three outcomes: a negative value tears the window
     * down, a value with no adapter or at or past the page count changes nothing, and any other
     * value rebuilds the window around that index.
     */
    private void unsafeSetCurrentIndex(final int value) {
        final CurrentPages<TRenderContext> previousPages = mCurrentPages.get();

        // If value is less than 0, stop for clean up current pages.
        if (value < 0) {
            // The reference is cleared before the pages are torn down, so no further read of the
            // window returns them.
            mCurrentPages.set(null);

            if (previousPages != null) {
                final FlipPage<TRenderContext> previousCurrentPage = previousPages.getCurrentPage();
                if (previousCurrentPage != null) {
                    // Only the current page was activated and wired to the listener, so only it is
                    // deactivated and detached. The neighbours are simply recycled.
                    previousCurrentPage.deactivate();
                    previousCurrentPage.setOnPageTransformChangedListener(null);
                    previousCurrentPage.recycle();
                }

                final FlipPage<TRenderContext> previousNextPage = previousPages.getNextPage();
                if (previousNextPage != null) {
                    previousNextPage.recycle();
                }

                final FlipPage<TRenderContext> previousPrevPage = previousPages.getPrevPage();
                if (previousPrevPage != null) {
                    previousPrevPage.recycle();
                }
            }

            // Nothing is built for a negative index. The pager stays empty until a valid index is
            // set.
            return;
        }

        // Get adapter.
        final FlipPageSourceAdapter<FlipPageSource<TRenderContext>> adapter = mPageSourceAdapter.get();

        // If adapter is not set or page count is not enough, stop
        if (adapter == null || adapter.getPageCount() <= value) {
            // Unlike a negative index, an out-of-range index leaves the existing window and its
            // pages untouched. For example, with 10 pages, value 10 is ignored.
            return;
        }

        // Clean up previous page visibility information.
        mCurrentPages.set(null);

        // Each slot holds a previous page claimed for the new window, or null if none matched and
        // a fresh page must be built.
        FlipPage<TRenderContext> recycledCurrentPage = null;
        FlipPage<TRenderContext> recycledNextPage = null;
        FlipPage<TRenderContext> recycledPrevPage = null;

        // Look for reusable page.
        if (previousPages != null) {
            // Worked example of moving from index 5 to 6. The old window is current 5, next 6,
            // prev 4. The target id for the current slot matches the old next page, which is
            // reused. Old page 5 is deactivated and then claimed as the new previous page. No old
            // page matches 7, so a fresh next page is built. Old page 4 is recycled.
            FlipPage<TRenderContext> previousCurrentPage = previousPages.getCurrentPage();
            FlipPage<TRenderContext> previousNextPage = previousPages.getNextPage();
            FlipPage<TRenderContext> previousPrevPage = previousPages.getPrevPage();

            // Get target page ids.
            // If the page is out of range, set null.
            final String targetCurrentPageId = adapter.getPageIdAt(value);
            // Target ids are null outside the adapter's range. The next and previous matching
            // steps then skip themselves, and the last page gets no next neighbour.
            final String targetPrevPageId = value > 0 ? adapter.getPageIdAt(value - 1) : null;
            final String targetNextPageId = value < adapter.getPageCount() - 1 ? adapter.getPageIdAt(value + 1) : null;

            // Try to reuse a previous page as the current page.
            if (previousCurrentPage != null && previousCurrentPage.getSource().getId().equals(targetCurrentPageId)) {
                recycledCurrentPage = previousCurrentPage;
                // Nulling the local marks the page as claimed, so later matching steps cannot
                // claim it twice and the final recycling pass skips it.
                previousCurrentPage = null;
            } else if (previousNextPage != null && previousNextPage.getSource().getId().equals(targetCurrentPageId)) {
                recycledCurrentPage = previousNextPage;
                previousNextPage = null;
            } else if (previousPrevPage != null && previousPrevPage.getSource().getId().equals(targetCurrentPageId)) {
                recycledCurrentPage = previousPrevPage;
                previousPrevPage = null;
            }

            // Deactivate the previous current page if it is not reused as current.
            if (previousCurrentPage != null) {
                // Runs before neighbour matching, so a former current page that becomes the new
                // next or previous page is already inactive and has no listener.
                previousCurrentPage.deactivate();
                previousCurrentPage.setOnPageTransformChangedListener(null);
            }

            // Reserve next page first.
            if (targetNextPageId != null) {
                // The next slot is matched before the previous slot. Within each slot, the old
                // page in the same position is tried first, then the old current page, then the
                // opposite neighbour.
                if (previousNextPage != null && previousNextPage.getSource().getId().equals(targetNextPageId)) {
                    recycledNextPage = previousNextPage;
                    previousNextPage = null;
                } else if (previousCurrentPage != null && previousCurrentPage.getSource().getId().equals(targetNextPageId)) {
                    recycledNextPage = previousCurrentPage;
                    previousCurrentPage = null;
                } else if (previousPrevPage != null && previousPrevPage.getSource().getId().equals(targetNextPageId)) {
                    recycledNextPage = previousPrevPage;
                    previousPrevPage = null;
                }
            }

            // Reserve prev page.
            if (targetPrevPageId != null) {
                if (previousPrevPage != null && previousPrevPage.getSource().getId().equals(targetPrevPageId)) {
                    recycledPrevPage = previousPrevPage;
                    previousPrevPage = null;
                } else if (previousCurrentPage != null && previousCurrentPage.getSource().getId().equals(targetPrevPageId)) {
                    recycledPrevPage = previousCurrentPage;
                    previousCurrentPage = null;
                } else if (previousNextPage != null && previousNextPage.getSource().getId().equals(targetPrevPageId)) {
                    recycledPrevPage = previousNextPage;
                    previousNextPage = null;
                }
            }

            // Any old page still held in a local matched no target slot and is recycled. A claimed
            // page has already been nulled.
            if (previousCurrentPage != null) {
                previousCurrentPage.recycle();
            }

            if (previousNextPage != null) {
                previousNextPage.recycle();
            }

            if (previousPrevPage != null) {
                previousPrevPage.recycle();
            }
        }

        // Generate a generation.
        long generation = incrementGeneration(mCurrentPagesGeneration);

        // Assign current page.
        FlipPage<TRenderContext> currentPage = recycledCurrentPage;
        // A fresh page is built only when no old page carried the target id.
        if (currentPage == null) {
            currentPage = new FlipPage<TRenderContext>(
                    mContext,
                    mSettings,
                    adapter.getPageSourceAt(value),
                    mImageLayerFactory,
                    mMessageLayerFactory);
        }

        // A reused current page that is still activated keeps its existing listener. A promoted
        // neighbour or a new page is wired to forward transform changes and is then activated.
        if (!currentPage.isActivated()) {
            currentPage.setOnPageTransformChangedListener(new FlipPage.OnTransformChangedListener() {
                @Override
                public void onFlipPageTransformChanged() {
                    // Reads the pager's listener at callback time rather than capturing it, so
                    // later calls to setOnCurrentPageTransformChangedListener take effect
                    // immediately.
                    OnCurrentPageTransformChangedListener listener = mOnCurrentPageTransformChangedListener.get();
                    if (listener != null) {
                        listener.onFlipPagerCurrentPageTransformChanged();
                    }
                }
            });
            currentPage.activate();
        }

        // Assign next page.
        FlipPage<TRenderContext> nextPage = recycledNextPage;
        if (nextPage == null) {
            // The last page gets no next neighbour. For example, with 10 pages and value 9, the
            // next page stays null and getNextIndex reports -1.
            if (value < adapter.getPageCount() - 1) {
                nextPage = new FlipPage<TRenderContext>(
                        mContext,
                        mSettings,
                        adapter.getPageSourceAt(value + 1),
                        mImageLayerFactory,
                        mMessageLayerFactory);
            }
        }

        // Assign previous page.
        FlipPage<TRenderContext> prevPage = recycledPrevPage;
        if (prevPage == null) {
            // Index 0 gets no previous neighbour.
            if (value > 0) {
                prevPage = new FlipPage<TRenderContext>(
                        mContext,
                        mSettings,
                        adapter.getPageSourceAt(value - 1),
                        mImageLayerFactory,
                        mMessageLayerFactory);
            }
        }

        // Create current pages object.
        final CurrentPages<TRenderContext> currentPages = new CurrentPages<TRenderContext>(
                generation,
                value,
                currentPage,
                nextPage,
                prevPage);

        // Insert it.
        mCurrentPages.set(currentPages);

        // Notify to the adapter.
        adapter.selectPageAt(value);
    }

    /**
     * Immutable snapshot of one window. Replacing the window means publishing a new instance, so a
     * caller holding an old snapshot can tell it apart by its generation.
     */
    public static class CurrentPages<TRenderContext extends RenderContext> {
        private final long mGeneration;
        private final int mCurrentIndex;

        private final FlipPage<TRenderContext> mCurrentPage;
        private final FlipPage<TRenderContext> mNextPage;
        private final FlipPage<TRenderContext> mPrevPage;

        public CurrentPages(
                final long generation,
                final int currentIndex,
                final FlipPage<TRenderContext> currentPage,
                final FlipPage<TRenderContext> nextPage,
                final FlipPage<TRenderContext> prevPage)
        {
            mCurrentIndex = currentIndex;
            mGeneration = generation;
            mCurrentPage = currentPage;
            mNextPage = nextPage;
            mPrevPage = prevPage;
        }

        /**
         * Emptiness depends only on the index, so EMPTY_PAGES, which has index -1, reports empty.
         */
        public boolean isEmpty()
        {
            return mCurrentIndex < 0;
        }

        public long getGeneration() { return mGeneration; }

        public int getCurrentIndex()
        {
            return mCurrentIndex;
        }

        /**
         * Derived from whether a next page exists, not from the adapter. Index 9 with no next page
         * gives -1, and index 3 with one gives 4.
         */
        public int getNextIndex()
        {
            return mNextPage == null ? -1 : mCurrentIndex + 1;
        }

        public int getPrevIndex()
        {
            // Likewise, index 0 with no previous page gives -1.
            return mPrevPage == null ? -1 : mCurrentIndex - 1;
        }

        public FlipPage<TRenderContext> getCurrentPage()
        {
            return mCurrentPage;
        }

        public FlipPage<TRenderContext> getNextPage()
        {
            return mNextPage;
        }

        public FlipPage<TRenderContext> getPrevPage()
        {
            return mPrevPage;
        }

        public boolean contains(FlipPage<TRenderContext> page)
        {
            // Compares by identity, and null is never contained, even though missing neighbour
            // slots hold null.
            return page != null && (mCurrentPage == page || mNextPage == page || mPrevPage == page);
        }
    }

    /**
     * Shared empty snapshot returned in place of null, with index -1, no pages and the invalid
     * generation.
     */
    public CurrentPages<TRenderContext> EMPTY_PAGES =
            new CurrentPages<TRenderContext>(INVALID_GENERATION, -1, null, null, null);

    /**
     * Get current pages.
     * @return Current pages. If the pager is empty, return empty pages.
     */
    @NonNull
    public CurrentPages<TRenderContext> getCurrentPages() {
        mLock.readLock().lock();
        try {
            final CurrentPages<TRenderContext> result = mCurrentPages.get();
            // Callers always get a snapshot, so they need no null check. They use isEmpty instead.
            return result != null ? result : EMPTY_PAGES;
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Immutable pairing of a standby document page with the generation it was stamped with when
     * built.
     */
    public static class NearbyDocumentPage<TRenderContext extends RenderContext>
    {
        private final long mGeneration;
        private final FlipPage<TRenderContext> mPage;

        public NearbyDocumentPage(long generation, final FlipPage<TRenderContext> page)
        {
            mGeneration = generation;
            mPage = page;
        }

        public boolean isEmpty()
        {
            // Only EMPTY_PAGE or a page built with INVALID_GENERATION reports empty, since
            // generated values skip -1.
            return mGeneration == INVALID_GENERATION;
        }

        public long getGeneration()
        {
            return mGeneration;
        }

        public FlipPage<TRenderContext> getPage()
        {
            return mPage;
        }
    }

    /**
     * Caller must hold the write lock. Returns true when a standby page for the previous document
     * exists afterwards and false otherwise. The page is rebuilt only when the adapter's source id
     * differs from the stored one.
     */
    private boolean unsafeSetPrevDocTopPage()
    {
        // Gets source adapter.
        FlipPageSourceAdapter<FlipPageSource<TRenderContext>> adapter = mPageSourceAdapter.get();
        if (adapter == null) {
            // With no adapter, any stored standby page is kept as is.
            return false;
        }

        // Gets page source of top of previous document.
        final FlipPageSource<TRenderContext> pageSource = adapter.getPrevDocTopPageSource();
        if (pageSource == null) {
            // The adapter reports no previous document, so the stored page is taken out of its
            // slot and recycled.
            final NearbyDocumentPage<TRenderContext> droppedPage = mPrevDocTopPage.getAndSet(null);
            if (droppedPage != null) {
                droppedPage.getPage().recycle();
            }
            return false;
        }

        // Check old page source.
        final NearbyDocumentPage<TRenderContext> previousPage = mPrevDocTopPage.get();
        if (previousPage != null) {
            // If page no change, stop because reuse.
            if (previousPage.getPage().getSource().getId().equals(pageSource.getId())) {
                // The same source id keeps the existing page and its generation, so no new page is
                // built.
                return true;
            }
            // The adapter now points at a different document, so the old standby page is recycled
            // before it is replaced.
            previousPage.getPage().recycle();
        }

        // Give a generation.
        long generation = incrementGeneration(mPrevDocGeneration);

        // The standby page is only constructed here. It is activated and wired to the listener
        // only when flipToPreviousDocument promotes it.
        FlipPage<TRenderContext> page = new FlipPage<TRenderContext>(
                mContext,
                mSettings,
                pageSource,
                mImageLayerFactory,
                mMessageLayerFactory);
        mPrevDocTopPage.set(new NearbyDocumentPage<TRenderContext>(generation, page));
        return true;
    }

    /** Set previous document top page. */
    boolean setPrevDocTopPage()
    {
        mLock.writeLock().lock();
        try {
            // Sets the standby page under the write lock, since the standby slot may be rebuilt.
            return unsafeSetPrevDocTopPage();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * May return null when no standby page is stored. EMPTY_PAGE is not substituted here.
     */
    NearbyDocumentPage<TRenderContext> getPrevDocTopPage()
    {
        mLock.readLock().lock();
        try {
            return mPrevDocTopPage.get();
        } finally {
            mLock.readLock().unlock();
        }
    }

    /** Flip to top of previous document. */
    private void unsafeFlipToPrevDoc()
    {
        // Get current page source state.
        final CurrentPages<TRenderContext> previousPages = mCurrentPages.get();

        // Get adapter.
        FlipPageSourceAdapter<FlipPageSource<TRenderContext>> adapter = mPageSourceAdapter.get();

        final NearbyDocumentPage<TRenderContext> prevDocPage = mPrevDocTopPage.get();

        // Check whether it can flip or not.
        if (adapter == null || prevDocPage == null) {
            // Without an adapter or a prepared standby page there is nothing to flip to, and the
            // window stays as it is.
            return;
        }

        // Clean up previous page visibility information.
        mCurrentPages.set(null);
        // The standby page moves into the window, so its slot is emptied. The next
        // setPrevDocTopPage call builds a fresh standby page.
        mPrevDocTopPage.set(null);

        FlipPage<TRenderContext> currentPage = prevDocPage.getPage();

        // Clean up previous page.
        if (previousPages != null) {
            // Unlike a move within one document, no old page is matched for reuse. All three are
            // discarded.
            FlipPage<TRenderContext> previousCurrentPage = previousPages.getCurrentPage();
            FlipPage<TRenderContext> previousNextPage = previousPages.getNextPage();
            FlipPage<TRenderContext> previousPrevPage = previousPages.getPrevPage();

            // Deactivate and recycle the previous current page.
            if (previousCurrentPage != null) {
                previousCurrentPage.deactivate();
                previousCurrentPage.setOnPageTransformChangedListener(null);
                // Deactivation and listener removal come before recycling, mirroring the teardown
                // in unsafeSetCurrentIndex.
                previousCurrentPage.recycle();
            }

            // Recycle next page.
            if (previousNextPage != null) {
                previousNextPage.recycle();
            }

            // Recycle prev page.
            if (previousPrevPage != null) {
                previousPrevPage.recycle();
            }
        }

        // Give new generation for current pages.
        long generation = incrementGeneration(mCurrentPagesGeneration);

        // A standby page is normally not activated yet, so it is wired to the listener and
        // activated here.
        if (!currentPage.isActivated()) {
            currentPage.setOnPageTransformChangedListener(new FlipPage.OnTransformChangedListener() {
                @Override
                public void onFlipPageTransformChanged() {
                    OnCurrentPageTransformChangedListener listener = mOnCurrentPageTransformChangedListener.get();
                    if (listener != null) {
                        listener.onFlipPagerCurrentPageTransformChanged();
                    }
                }
            });
            currentPage.activate();
        }

        // The promoted page is placed at index 0 with no neighbours, so getNextIndex and
        // getPrevIndex both report -1. adapter.selectPageAt is not called on this path.
        mCurrentPages.set(new CurrentPages<TRenderContext>(
                generation,
                /* currentIndex */ 0,
                currentPage,
                /* nextPage */ null,
                /* prevPage */ null));
    }

    /**
     * Performs the flip under the write lock, since the window and the previous-document slot both
     * change.
     */
    void flipToPreviousDocument()
    {
        mLock.writeLock().lock();
        try {
            unsafeFlipToPrevDoc();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Same rules as unsafeSetPrevDocTopPage, but uses the adapter's next-document source, the
     * next-document slot and its own generation counter.
     */
    private boolean unsafeSetNextDocTopPage()
    {
        // Gets source adapter.
        FlipPageSourceAdapter<FlipPageSource<TRenderContext>> adapter = mPageSourceAdapter.get();
        if (adapter == null) {
            return false;
        }

        // Gets page source of top of next document.
        final FlipPageSource<TRenderContext> pageSource = adapter.getNextDocTopPageSource();
        if (pageSource == null) {
            // The adapter reports no next document, so any stored standby page is detached and
            // recycled.
            final NearbyDocumentPage<TRenderContext> droppedPage = mNextDocTopPage.getAndSet(null);
            if (droppedPage != null) {
                droppedPage.getPage().recycle();
            }
            return false;
        }

        // Check old page source.
        final NearbyDocumentPage<TRenderContext> previousPage = mNextDocTopPage.get();
        if (previousPage != null) {
            // If page no change, stop because reuse.
            if (previousPage.getPage().getSource().getId().equals(pageSource.getId())) {
                // An unchanged source id keeps the stored page and its original generation.
                return true;
            }
            // The old standby page belongs to a different document and is recycled before it is
            // replaced.
            previousPage.getPage().recycle();
        }

        // Give a generation.
        long generation = incrementGeneration(mNextDocGeneration);

        FlipPage<TRenderContext> page = new FlipPage<TRenderContext>(
                mContext,
                mSettings,
                pageSource,
                mImageLayerFactory,
                mMessageLayerFactory);
        // The new standby page stays inactive until flipToNextDocument promotes it.
        mNextDocTopPage.set(new NearbyDocumentPage<TRenderContext>(generation, page));
        return true;
    }

    /** Set next document top page. */
    boolean setNextDocTopPage()
    {
        mLock.writeLock().lock();
        try {
            return unsafeSetNextDocTopPage();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Returns null when no next-document page is prepared.
     */
    NearbyDocumentPage<TRenderContext> getNextDocTopPage()
    {
        mLock.readLock().lock();
        try {
            return mNextDocTopPage.get();
        } finally {
            mLock.readLock().unlock();
        }
    }

    /** Flip to top of Next document. */
    private void unsafeFlipToNextDoc()
    {
        // Get current page source state.
        final CurrentPages<TRenderContext> previousPages = mCurrentPages.get();

        // Get adapter.
        FlipPageSourceAdapter<FlipPageSource<TRenderContext>> adapter = mPageSourceAdapter.get();

        final NearbyDocumentPage<TRenderContext> nextDocPage = mNextDocTopPage.get();

        // Check whether it can flip or not.
        if (adapter == null || nextDocPage == null) {
            // Does nothing unless setNextDocTopPage has prepared a page and an adapter is set.
            return;
        }

        // Clean up previous page visibility information.
        mCurrentPages.set(null);
        // The standby page is taken out of its slot, because it now lives only in the window.
        mNextDocTopPage.set(null);

        FlipPage<TRenderContext> currentPage = nextDocPage.getPage();

        // Clean up previous page.
        if (previousPages != null) {
            FlipPage<TRenderContext> previousCurrentPage = previousPages.getCurrentPage();
            FlipPage<TRenderContext> previousNextPage = previousPages.getNextPage();
            FlipPage<TRenderContext> previousPrevPage = previousPages.getPrevPage();

            // Deactivate and recycle the previous current page.
            if (previousCurrentPage != null) {
                previousCurrentPage.deactivate();
                previousCurrentPage.setOnPageTransformChangedListener(null);
                // All three old pages are discarded without any id matching.
                previousCurrentPage.recycle();
            }

            // Recycle next page.
            if (previousNextPage != null) {
                previousNextPage.recycle();
            }

            // Recycle prev page.
            if (previousPrevPage != null) {
                previousPrevPage.recycle();
            }
        }

        // Give new generation for current pages.
        long generation = incrementGeneration(mCurrentPagesGeneration);

        // The promoted page gets the same forwarding listener as any other current page before
        // activation.
        if (!currentPage.isActivated()) {
            currentPage.setOnPageTransformChangedListener(new FlipPage.OnTransformChangedListener() {
                @Override
                public void onFlipPageTransformChanged() {
                    OnCurrentPageTransformChangedListener listener = mOnCurrentPageTransformChangedListener.get();
                    if (listener != null) {
                        listener.onFlipPagerCurrentPageTransformChanged();
                    }
                }
            });
            currentPage.activate();
        }

        // As with the previous document, the promoted page sits alone at index 0 and the adapter
        // is not notified of a selection.
        mCurrentPages.set(new CurrentPages<TRenderContext>(
                generation,
                /* currentIndex */ 0,
                currentPage,
                /* nextPage */ null,
                /* prevPage */ null));
    }

    /**
     * Performs the flip under the write lock, since the window and the next-document slot both
     * change.
     */
    void flipToNextDocument()
    {
        mLock.writeLock().lock();
        try {
            unsafeFlipToNextDoc();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Shared empty standby page with no FlipPage and the invalid generation, so its isEmpty
     * returns true.
     */
    public NearbyDocumentPage<TRenderContext> EMPTY_PAGE =
            new NearbyDocumentPage<TRenderContext>(INVALID_GENERATION, null);
}
