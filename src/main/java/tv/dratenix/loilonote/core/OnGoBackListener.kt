package tv.dratenix.loilonote.core

/**
 * A page of a page host: onGoBack is called before the page is left by going back, and
 * prepareDismiss before the host itself is dismissed.
 */
interface OnGoBackListener {
    fun onGoBack()
    fun prepareDismiss()
}
