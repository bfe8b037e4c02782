package tv.dratenix.rendering.views;

/**
 * Flip page source adapter.
 */
public interface FlipPageSourceAdapter<TPageSource> {
    /**
     * Get count of pages.
     * @return Count of pages.
     */
    int getPageCount();

    /**
     * Get page source at the given index.
     * @param pageIndex Page index to retrieve page source.
     * @return page source.
     */
    TPageSource getPageSourceAt(int pageIndex);

    /**
     * Get page identifier at the given index.
     * @param pageIndex Page index to retrieve page identifier.
     * @return Page identifier.
     */
    String getPageIdAt(int pageIndex);

    /**
     * Get page index on the given page identifier.
     * @param pageId Page identifier.
     * @return Page index.
     */
    int getPageIndexBy(String pageId);

    /**
     * Select page at the given index.
     * @param index The index of the page to be selected.
     */
    public void selectPageAt(int index);

    /**
     * The previous document top page source.
     * @return Previous page source.
     */
    TPageSource getPrevDocTopPageSource();

    /**
     * The next document top page source.
     * @return Next page source.
     */
    TPageSource getNextDocTopPageSource();
}
