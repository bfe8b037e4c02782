/*
 * Page-change callback that notifies the view's onGridLayoutChanged listener, if one is set, with
 * the view.
 */
package tv.dratenix.loilonote.submission

internal class DocumentGridViewItemAdderPageChangeHandler (
    private val adder: DocumentGridViewItemAdder,
    private val item: DocumentGridViewItem
): () -> Unit {
    override operator fun invoke() {
        adder.view.onGridLayoutChanged?.invoke(adder.view)
    }
}
