/*
 * Zero-argument callback bound to an item, view and source. It notifies the view's
 * onGridLayoutChanged listener, if one is set, with the view.
 */
package tv.dratenix.loilonote.submission

internal class DocumentGridViewSourceLayoutNotifier (
    private val item: DocumentGridViewItem,
    private val view: DocumentGridView,
    private val source: DocumentGridViewSource
): () -> Unit {
    override operator fun invoke() {
        view.onGridLayoutChanged?.invoke(view)
    }
}
