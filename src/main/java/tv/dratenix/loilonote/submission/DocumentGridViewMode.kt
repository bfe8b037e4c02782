package tv.dratenix.loilonote.submission

/**
 * A document grid view mode to be used for reordering of thumbnails.
 */
enum class DocumentGridViewMode {
    /**
     * Ordering modes sort thumbnails; SUPPRESS_NAME instead hides names.
     */
    ORDER_BY_TIMESTAMP_ASCENDING,
    ORDER_BY_TIMESTAMP_DESCENDING,
    ORDER_BY_SIGN_IN_ID,
    SUPPRESS_NAME
}
